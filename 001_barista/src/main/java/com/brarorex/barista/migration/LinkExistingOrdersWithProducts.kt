/*
 * Liquibase change that fills product_id on orders lacking one with the id of the product in the
 * same room whose name equals the order's product_name. When no product matches, the subquery
 * yields null and the order stays unlinked.
 */
package com.brarorex.barista.migration

import liquibase.database.Database
import liquibase.statement.SqlStatement
import liquibase.statement.core.RawSqlStatement

class LinkExistingOrdersWithProducts : MigrateProductsConfiguration() {

	override fun getConfirmationMessage(): String {
		return "Linking existing orders with products has been completed."
	}

	override fun generateStatements(database: Database): Array<SqlStatement> {
		val updateOrdersStatement = RawSqlStatement(
			"""
			update "order" o
			set o."product_id" = (select p."id" from "product" p where p."room_id" = o."room_id" and p."name" = o."product_name")
			where o."product_id" is null
			""".trimIndent()
		)
		return arrayOf(updateOrdersStatement)
	}
}
