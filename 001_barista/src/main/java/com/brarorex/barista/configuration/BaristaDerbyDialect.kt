/*
 * Extends Hibernate's community Derby dialect so pessimistic read and write locks append fixed
 * clauses; the constructors pass through to the matching parent constructors.
 */
package com.brarorex.barista.configuration

import jakarta.persistence.Timeout
import org.hibernate.community.dialect.DerbyDialect
import org.hibernate.dialect.DatabaseVersion
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfo

/**
 * A Barista-friendly Derby Dialect that adds `for update` and `for read only` to generated
 * locking statements.
 */
class BaristaDerbyDialect : DerbyDialect {
    constructor() : super()
    constructor(version: DatabaseVersion) : super(version)
    constructor(info: DialectResolutionInfo) : super(info)

    /**
     * The timeout argument is unused, so every lock gets the same clause.
     */
    override fun getWriteLockString(timeout: Timeout): String = " for update"
    override fun getReadLockString(timeout: Timeout): String = " for read only"
}
