/*
 * At startup, after database initialization, raises each Hibernate table-generator sequence so its
 * next value exceeds the largest id already stored in the tables sharing it. For each sequence it
 * reads the maximum id, conditionally updates the hibernate_sequences row, and inserts a row only
 * when none exists. The update runs first; the existence check follows only when nothing changed,
 * which keeps an already-higher value untouched.
 */
package com.brarorex.barista.configuration

import jakarta.annotation.PostConstruct
import mu.KotlinLogging
import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Component

/**
 * Ensures each managed Hibernate sequence starts above all existing rows for its entity tables.
 */
@Component
@DependsOnDatabaseInitialization
class SequenceSynchronizer(
    private val jdbcTemplate: JdbcTemplate,
) {
    private val log = KotlinLogging.logger {}

    @PostConstruct
    fun synchronize() {
        SEQUENCE_TABLES.forEach { (sequenceName, tables) ->
            synchronizeSequence(sequenceName, tables)
        }
    }

    private fun synchronizeSequence(sequenceName: String, tables: List<String>) {
        // Null means every listed table is empty, so the sequence is left alone.
        val maxId = findMaxId(tables) ?: return
        val minNextVal = maxId + 1L

        // The guard never lowers a sequence: with max id 41, minNextVal is 42, so a row at 50
        // stays at 50 while one at 10 or null becomes 42.
        val updated =
            jdbcTemplate.update(
                """
                UPDATE "hibernate_sequences"
                SET "next_val" = ?
                WHERE "sequence_name" = ? AND ("next_val" IS NULL OR "next_val" < ?)
                """.trimIndent(),
                minNextVal,
                sequenceName,
                minNextVal,
            )

        if (updated > 0) {
            log.info { "Synchronized '$sequenceName' sequence next_val to $minNextVal." }
            return
        }

        // Create a row if the sequence does not exist
        val count = jdbcTemplate.queryForObject(
            """SELECT COUNT(*) FROM "hibernate_sequences" WHERE "sequence_name" = ?""",
            Int::class.java,
            sequenceName,
        ) ?: 0

        // Zero updates means the row is either already high enough or absent; only the absent case
        // inserts.
        if (count == 0) {
            jdbcTemplate.update(
                """INSERT INTO "hibernate_sequences" ("sequence_name", "next_val") VALUES (?, ?)""",
                sequenceName,
                minNextVal,
            )
            log.info { "Initialized '$sequenceName' sequence next_val to $minNextVal." }
        }
    }

    /**
     * Returns the highest id across the given tables, or null when none of them has rows.
     */
    private fun findMaxId(tables: List<String>): Long? {
        // One table is queried directly; several each contribute a MAX inside a UNION ALL whose
        // outer MAX picks the largest, and MAX over no rows gives null.
        val query =
            if (tables.size == 1) {
                """SELECT MAX("id") FROM "${tables.single()}""""
            } else {
                val unionBranches = tables.joinToString(
                    separator = "\nUNION ALL\n",
                ) { table ->
                    """SELECT MAX("id") AS max_id FROM "$table""""
                }

                "SELECT MAX(max_id)\nFROM (\n$unionBranches\n) AS entity_ids"
            }

        // Table names are quoted verbatim, so they must match the physical names exactly,
        // including case.
        return jdbcTemplate.queryForObject(query, Long::class.java)
    }

    /**
     * A table missing from these lists is never checked against its sequence.
     */
    companion object {
        /** Tables whose ids come from the `default` sequence */
        internal val DEFAULT_SEQUENCE_TABLES =
            listOf(
                "announcement",
                "binding",
                "binding_attribute",
                "comment",
                "cost_estimate",
                "cost_estimate_item",
                "cost_estimation_script",
                "custom",
                "custom_field",
                "job_file",
                "order_status",
                "product",
                "user",
            )

        /** For each database sequence name, a list of associated tables */
        internal val SEQUENCE_TABLES =
            mapOf(
                "default" to DEFAULT_SEQUENCE_TABLES,
                "room_id" to listOf("room"),
                "order_id" to listOf("order"),
                "email_notification_id" to listOf("email_notification_settings"),
                "order_notification_id" to listOf("order_notification"),
            )
    }
}
