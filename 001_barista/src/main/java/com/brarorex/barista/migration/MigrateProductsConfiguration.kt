/*
 * Supplies the no-op validation, setup and resource hooks that CustomSqlChange requires, so
 * subclasses only provide statements and a confirmation message.
 */
package com.brarorex.barista.migration

import liquibase.change.custom.CustomSqlChange
import liquibase.database.Database
import liquibase.exception.ValidationErrors
import liquibase.resource.ResourceAccessor

/**
 * Basis for a liquibase custom change to migrate product definitions
 * from JSONs in ./config/rooms/<room>/products to the product table in
 * the database.
 */
abstract class MigrateProductsConfiguration : CustomSqlChange {
    /**
     * An empty ValidationErrors means validation always passes.
     */
    override fun validate(database: Database): ValidationErrors = ValidationErrors()
    override fun setUp() = Unit
    override fun setFileOpener(resourceAccessor: ResourceAccessor) = Unit
}
