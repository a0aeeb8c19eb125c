/*
 * Applies Hibernate's snake-case physical naming, then forces every quoted name to be quoted
 * again, rebuilt from its unquoted text.
 */
package com.brarorex.barista.configuration

import org.hibernate.boot.model.naming.Identifier
import org.hibernate.boot.model.naming.PhysicalNamingStrategySnakeCaseImpl

class BaristaPhysicalNamingStrategy : PhysicalNamingStrategySnakeCaseImpl() {
    override fun quotedIdentifier(quotedIdentifier: Identifier): Identifier {
        val unquoted = unquotedIdentifier(quotedIdentifier)
        return Identifier.toIdentifier(unquoted.text, true)
    }
}
