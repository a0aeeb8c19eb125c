/*
 * Generates Liquibase statements that add one soft-deleted placeholder product named
 * LEGACY_DELETED_PRODUCT to each room that has orders whose product_name matches no product row.
 * generateStatements takes the rooms from fetchRooms and keeps only those for which the per-room
 * count query reports orphans. It reads next_val from the default hibernate_sequences row and
 * gives the inserts consecutive ids. It then appends an update that moves the sequence past those
 * ids. The orphan-linking migration finds these rows by the same name.
 */
package com.brarorex.barista.migration

import liquibase.database.Database
import liquibase.statement.SqlStatement
import liquibase.statement.core.InsertStatement
import liquibase.statement.core.UpdateStatement
import mu.KotlinLogging

class CreateLegacyDeletedProducts : MigrateProductsConfiguration() {

	private val log = KotlinLogging.logger {}

	override fun getConfirmationMessage(): String {
		return "Creating legacy deleted products for orphaned orders has been completed."
	}

	override fun generateStatements(database: Database): Array<SqlStatement> {
		val roomsWithOrphanedOrders = fetchRooms(database).filter { room ->
			roomHasOrphanedOrders(database, room)
		}
		// With no orphaned orders, nothing is inserted and the sequence row is left untouched.
		if (roomsWithOrphanedOrders.isEmpty()) {
			return emptyArray()
		}
		// The post-increment leaves id one past the last id used. For example, next_val 40 and two
		// rooms give ids 40 and 41 and leave id at 42.
		var id: Long = fetchNextValueForDefultSequence(database)
		val createLegacyDeletedProducts = roomsWithOrphanedOrders.map { room ->
			val createLegacyDeletedProduct = InsertStatement(null, null, "product")
			createLegacyDeletedProduct.addColumnValue("id", id++)
			createLegacyDeletedProduct.addColumnValue("room_id", room.id)
			createLegacyDeletedProduct.addColumnValue("cost_estimation_script_id", null)
			createLegacyDeletedProduct.addColumnValue("name", "LEGACY_DELETED_PRODUCT")
			createLegacyDeletedProduct.addColumnValue("definition", null)
			createLegacyDeletedProduct.addColumnValue("description", "LEGACY_DELETED_PRODUCT")
			createLegacyDeletedProduct.addColumnValue("deleted", true);
			createLegacyDeletedProduct
		}
		// The value after the last insert becomes the new next_val, so ids generated later do not
		// collide with the inserted products.
		val updateDefaultSequenceNextValue = updateNextValueForDefaultSequence(id)
		val statements = createLegacyDeletedProducts + updateDefaultSequenceNextValue
		return statements.toTypedArray()
	}

	private fun roomHasOrphanedOrders(
		database: Database,
		room: Room,
	): Boolean {
		val result = database.executeQuery(
			"""
                select (count(*) > 0) as "hasOrphanedOrders"
                  from "order" o left join "product" p on o."product_name" = p."name"
                where
                  o."room_id" = ${room.id}
                  and p."id" is null
                """.trimIndent()
		)
		// The count aggregate always yields exactly one row, so the cursor is advanced once before
		// reading.
		val hasOrphanedOrders = result.statement.use {
			result.next()
			result.getBoolean("hasOrphanedOrders")
		}
		log.debug {
			if (hasOrphanedOrders) {
				"$room has orphaned orders. Creating legacy deleted product."
			} else {
				"$room dos not have orphaned orders."
			}
		}
		return hasOrphanedOrders
	}

	private fun fetchNextValueForDefultSequence(database: Database): Long {
		val result = database.executeQuery(
			"""
            select "next_val"
            from "hibernate_sequences"
            where "sequence_name" = 'default'
            """.trimIndent()
		)
		return result.statement.use {
			result.next()
			result.getLong("next_val")
		}
	}

	/**
	 * Sets next_val on the default row to the given id, which the caller passes as one past the
	 * last id it assigned.
	 */
	private fun updateNextValueForDefaultSequence(id: Long): SqlStatement {
		val updateSequenceStatement = UpdateStatement(null, null, "hibernate_sequences")
		updateSequenceStatement.setWhereClause("\"sequence_name\" = 'default'")
		updateSequenceStatement.addNewColumnValue("next_val", id)
		return updateSequenceStatement
	}
}
