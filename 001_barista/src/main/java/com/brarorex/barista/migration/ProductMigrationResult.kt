/*
 * Represents the outcome of migrating one product: either a failure message, or its files together
 * with the Liquibase SQL statement produced for them.
 */
package com.brarorex.barista.migration

import liquibase.statement.SqlStatement

internal sealed class ProductMigrationResult {
    data class Failure(val message: String) : ProductMigrationResult() {
        /**
         * Formats the message as the given text, then the room name, room short name and both file
         * names, then the cause's message, or the cause itself when that message is null.
         */
        constructor(message: String, productFiles: ProductFiles, cause: Throwable)
                : this(
                "%s for [ `%s` | `%s` | `%s` | `%s` ]. Details: %s".format(
                        message,
                        productFiles.room.name,
                        productFiles.room.shortName,
                        productFiles.definition.name,
                        productFiles.description.name,
                        cause.message ?: cause)
        )
    }

    data class Success(val productFiles: ProductFiles, val statement: SqlStatement) : ProductMigrationResult()
}
