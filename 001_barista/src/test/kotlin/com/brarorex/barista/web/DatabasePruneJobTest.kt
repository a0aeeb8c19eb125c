/*
 * Sets up one room with two orders whose submission is backdated by SQL, then starts the
 * background backup and prune through the API and waits for it to finish. The old order carries a
 * job file, a custom field value and an internal comment, so the prune is seen to remove its
 * dependent rows as well. Completion is detected through the backup folder and
 * DatabasePruneService.isPruneInProgress rather than through API reads. With orders aged 31 and 29
 * days, the retention setting must fall between the two for one to go and one to stay.
 */
package com.brarorex.barista.web

import com.brarorex.barista.ApiTest
import com.brarorex.barista.domain.backup.DatabasePruneService
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.io.ByteArrayResource
import org.springframework.http.HttpStatus
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.util.LinkedMultiValueMap
import java.io.File
import java.sql.Timestamp
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.zip.ZipFile

/** The operator backs the database up and prunes the orders older than order-retention-days. */
class DatabasePruneJobTest : ApiTest() {
    @Autowired lateinit var jdbc: JdbcTemplate
    @Autowired lateinit var prune: DatabasePruneService

    @Test
    fun `backup is written and old orders are pruned`() {
        val room = room("Prune Room")
        val product = json(post("/api/rooms/$room/products", """{"name":"Leaflet","definition":
            "{\"attributes\":{\"custom\":{\"name\":\"Extras\",\"fields\":[{\"name\":\"Note\"}]}}}"}"""))["id"].asLong()
        val file = json(post("/api/jobFiles", LinkedMultiValueMap<String, Any>().apply {
            add("file", object : ByteArrayResource("text".toByteArray()) { override fun getFilename() = "leaflet.txt" })
        }, CUSTOMER))["id"]
        // The room id in the custom field value makes it unique, so the later zero count concerns
        // only this order.
        val old = order(room, product, ""","jobFiles":[{"id":$file}],"custom":{"name":"Extras","fields":[{"name":"Note","value":"blue-$room"}]}""")
        val recent = order(room, product)
        assertThat(post("/api/orders/$old/comments/internal", """{"text":"archived"}""").statusCode).isEqualTo(HttpStatus.CREATED)
        // 31 and 29 days place the two orders on either side of the retention window.
        jdbc.update("""update "order" set "submitted" = ? where "id" = ?""", Timestamp.from(Instant.now().minus(31, ChronoUnit.DAYS)), old)
        jdbc.update("""update "order" set "submitted" = ? where "id" = ?""", Timestamp.from(Instant.now().minus(29, ChronoUnit.DAYS)), recent)
        val backups = File("data/backups")
        // Remembers the files already present so only the zip of this run counts; a missing folder
        // gives an empty set.
        val before = backups.list()?.toSet() ?: emptySet()

        assertThat(post("/api/database/prune", user = CUSTOMER).statusCode).isEqualTo(HttpStatus.FORBIDDEN)
        val started = post("/api/database/prune")
        assertThat(started.statusCode).isEqualTo(HttpStatus.ACCEPTED)
        assertThat(json(started)["message"].asText()).isEqualTo("Database backup and prune started.")

        // waits without reading orders, which would contend with the compression that follows the prune
        val zips = { backups.listFiles().orEmpty().filter { it.name !in before && it.name.endsWith(".zip") } }
        var waits = 0
        // Polls every 100 ms, at most 300 times, about 30 s; on timeout the loop just ends and the
        // assertions below report the failure.
        while ((zips().isEmpty() || prune.isPruneInProgress) && waits++ < 300) Thread.sleep(100)
        assertThat(get("/api/orders/$old").statusCode).isEqualTo(HttpStatus.NOT_FOUND)
        assertThat(get("/api/orders/$recent").statusCode).isEqualTo(HttpStatus.OK)
        val rows = { sql: String, arg: Any -> jdbc.queryForObject(sql, Int::class.java, arg) }
        assertThat(rows("""select count(*) from "job_file" where "id" = ?""", file.asLong())).isZero()
        assertThat(rows("""select count(*) from "custom_field" where "value" = ?""", "blue-$room")).isZero()
        // single() also fails if more than one new zip appeared.
        assertThat(ZipFile(zips().single()).use { it.size() }).isPositive()
    }

    /**
     * Returns the id from the Location header; extra is spliced in before the closing brace, so it
     * has to begin with a comma.
     */
    private fun order(room: Long, product: Long, extra: String = "") = id(post(
        "/api/rooms/$room/orders",
        """{"title":"Leaflets","chargeAccount":{"id":2002,"type":"PERSONAL"},"deliveryOptionName":"Pickup",
           "deliveryOptionDescription":"Collect your order at the print room desk.","physicalCopySupplied":true,
           "productId":$product$extra}""",
        CUSTOMER
    ).headers.location)
}
