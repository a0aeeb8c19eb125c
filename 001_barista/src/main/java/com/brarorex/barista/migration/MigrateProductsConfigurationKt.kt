/*
 * Reads rooms over the raw JDBC connection behind Liquibase. executeQuery runs plain SQL, and
 * fetchRooms maps each non-deleted room, with its product count, to a Room.
 */
@file:JvmName("MigrateProductsConfigurationKt")

package com.brarorex.barista.migration

import liquibase.database.Database
import liquibase.database.jvm.JdbcConnection
import java.sql.ResultSet

/**
 * This works only when the connection is a JdbcConnection; otherwise the cast throws.
 */
internal fun Database.executeQuery(query: String): ResultSet =
    (this.connection as JdbcConnection).prepareStatement(query).executeQuery()

internal fun fetchRooms(database: Database): List<Room> {
    val result = database.executeQuery(
        """
        select
          r."id",
          r."name",
          (select count(*) from "product" p where p."room_id" = r."id") as "numberOfProducts"
        from "room" r
        where "deleted" = false
        """.trimIndent()
    )

    val rooms = mutableListOf<Room>()
    result.statement.use {
        while (result.next()) {
            val id = result.getLong("id")
            val name = result.getString("name")
            rooms += Room(
                id = id,
                name = name,
                numberOfProducts = result.getLong("numberOfProducts")
            )
        }
    }

    return rooms.toList()
}
