/*
 * Liquibase change that points every order still lacking a product_id at its room's
 * LEGACY_DELETED_PRODUCT row. Orders left unmatched by the name-based linking end up on their
 * room's placeholder. In a room without a placeholder, the subquery yields null and product_id
 * stays null.
 */
package com.brarorex.barista.migration

import liquibase.database.Database
import liquibase.statement.SqlStatement
import liquibase.statement.core.RawSqlStatement

class LinkOrphanedOrdersWithLegacyDeletedProducts : MigrateProductsConfiguration() {

	override fun getConfirmationMessage(): String {
		return "Linking orphaned orders with legacy deleted products has been completed."
	}

	override fun generateStatements(database: Database?): Array<SqlStatement> {
		val linkOrdersWithLegacyDeletedProductsStatement = RawSqlStatement(
			"""
			update "order" o
			set o."product_id" = (select p."id" from "product" p where p."room_id" = o."room_id" and p."name" = 'LEGACY_DELETED_PRODUCT')
			where o."product_id" is null
            """.trimIndent()
		)
		return arrayOf(linkOrdersWithLegacyDeletedProductsStatement)
	}
}
