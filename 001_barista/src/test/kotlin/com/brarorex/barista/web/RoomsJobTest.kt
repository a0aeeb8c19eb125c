/*
 * Tests the room lifecycle and each room's configuration files, using both the HTTP API and
 * injected repositories, the workflow importer and two scheduled tasks. createRoom returns the new
 * id from the Location header, and folder maps that id to the room's directory under the
 * configured rooms location. Tests rewrite files in that directory and then call a reload
 * endpoint, then read the result through the API or straight from the repositories. listed returns
 * a room only when the given user can see it in the room list.
 */
package com.brarorex.barista.web

import com.brarorex.barista.ApiTest
import com.brarorex.barista.configuration.settings.ApplicationSettings
import com.brarorex.barista.domain.orderstatus.OrderStatusImporter
import com.brarorex.barista.domain.orderstatus.OrderStatusRepository
import com.brarorex.barista.domain.room.Room
import com.brarorex.barista.domain.room.RoomRepository
import com.brarorex.barista.integration.PeriodicalLicenseCheckTask
import com.brarorex.barista.integration.RegisterPrintRoomsTask
import com.fasterxml.jackson.databind.JsonNode
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.test.util.ReflectionTestUtils
import java.io.File

/** Rooms, their configuration files, details, delivery options and announcements; licence tasks. */
class RoomsJobTest : ApiTest() {
    @Autowired lateinit var settings: ApplicationSettings
    @Autowired lateinit var rooms: RoomRepository
    @Autowired lateinit var statuses: OrderStatusRepository
    @Autowired lateinit var workflowImporter: OrderStatusImporter
    @Autowired lateinit var licenseCheck: PeriodicalLicenseCheckTask
    @Autowired lateinit var registration: RegisterPrintRoomsTask

    private fun createRoom(): Long {
        val response = post("/api/rooms", """{"name":"Print Room"}""")
        assertThat(response.statusCode).isEqualTo(HttpStatus.CREATED)
        // The id is the last path segment of the Location header, parsed as a Long.
        return response.headers.location!!.path.substringAfterLast('/').toLong()
    }

    /**
     * %02d pads to at least two digits: id 7 gives room-07 and id 123 gives room-123.
     */
    private fun folder(id: Long) = File(settings.roomsConfigLocation.file, "room-%02d".format(id))

    /**
     * Returns null when the list has no _embedded block or lacks the room, which lets tests check
     * whether a user can see it.
     */
    private fun listed(id: Long, user: Long = OPERATOR): JsonNode? =
        json(get("/api/rooms", user))["_embedded"]?.get("rooms")?.firstOrNull { it["id"].asLong() == id }

    private fun statusNames(id: Long) = statuses.findByRoom(id, false).map { it.name }

    private fun reload(id: Long, what: String) =
        assertThat(get("/api/rooms/$id/settings/$what/reload").statusCode).isEqualTo(HttpStatus.OK)

    @Test
    fun `create, rename, publish refused, delete`() {
        assertThat(post("/api/rooms", """{"name":"Print Room"}""", CUSTOMER).statusCode).isEqualTo(HttpStatus.FORBIDDEN)
        // A name that is only whitespace is refused.
        assertThat(post("/api/rooms", """{"name":" "}""").statusCode).isEqualTo(HttpStatus.BAD_REQUEST)
        val id = createRoom()
        // A new room gets exactly these four entries, and the following assertions check the
        // defaults loaded from them.
        assertThat(folder(id).list()).containsExactlyInAnyOrder("workflow.json", "room-details.md", "delivery-options.json", "products")
        assertThat(statusNames(id)).containsExactly("New", "In Progress", "Completed")
        assertThat(json(get("/api/rooms/$id/deliveryOptions"))["_embedded"]["deliveryOptions"][0]["name"].asText()).isEqualTo("Pickup")
        assertThat(rooms.findById(id).get().emailNotificationSettings).hasSize(4)
        val room = listed(id)!!
        assertThat(room["shortName"].asText()).isEqualTo(folder(id).name)
        assertThat(room["type"].asText()).isEqualTo("SANDBOX")
        assertThat(room["hasConfigurationErrors"].asBoolean()).isFalse()
        // A sandbox room does not appear in the customer's room list.
        assertThat(listed(id, CUSTOMER)).isNull()

        assertThat(post("/api/rooms/$id/name", """{"name":"Copy Centre"}""").statusCode).isEqualTo(HttpStatus.OK)
        assertThat(post("/api/rooms/$id/name", """{"name":""}""").statusCode).isEqualTo(HttpStatus.BAD_REQUEST)
        assertThat(listed(id)!!["name"].asText()).isEqualTo("Copy Centre")

        // the stand-in's licence allows no published room
        val refused = post("/api/rooms/$id/type", """{"type":"PUBLISHED_PRINT_ROOM"}""")
        assertThat(refused.statusCode).isEqualTo(HttpStatus.UNPROCESSABLE_CONTENT)
        assertThat(json(refused)["reason"].asText()).isEqualTo("PUBLISHED_ROOMS_LIMIT_REACHED")

        assertThat(call(HttpMethod.DELETE, "/api/rooms/$id").statusCode).isEqualTo(HttpStatus.OK)
        // Deleting removes the room's folder, and a second delete returns 404.
        assertThat(folder(id)).doesNotExist()
        assertThat(listed(id)).isNull()
        assertThat(call(HttpMethod.DELETE, "/api/rooms/$id").statusCode).isEqualTo(HttpStatus.NOT_FOUND)
    }

    @Test
    fun `reload of configuration files and import errors`() {
        val id = createRoom()
        // The file is overwritten on disk, and the reload call on the next line is what makes the
        // room pick it up.
        File(folder(id), "delivery-options.json").writeText(
            """[{"name":"Pickup","description":"Collect at the desk","detailsLabel":null,"cost":0},
               {"name":"Deliver","description":"Internal mail","detailsLabel":"Room number","cost":2.5}]"""
        )
        reload(id, "deliveryOptions")
        val options = json(get("/api/rooms/$id/deliveryOptions"))["_embedded"]["deliveryOptions"]
        assertThat(options.map { it["name"].asText() }).containsExactly("Pickup", "Deliver")
        // isEqualByComparingTo ignores scale, so 2.5 and 2.50 both pass.
        assertThat(options[1]["cost"].decimalValue()).isEqualByComparingTo("2.5")

        File(folder(id), "room-details.md").writeText("# Hours\n\nOpen *daily*.")
        reload(id, "roomDetails")
        assertThat(get("/api/rooms/$id/details", CUSTOMER).body).isEqualTo("<h1>Hours</h1>\n<p>Open <em>daily</em>.</p>\n")
        assertThat(json(get("/api/rooms/$id/roomDetailsImportLog")).has("error")).isFalse()

        File(folder(id), "workflow.json").writeText("""[{"name":"New","type":"New","charging":false},{"name":"Done","type":"Completed","charging":true}]""")
        reload(id, "orderStatuses")
        // The reloaded workflow replaces the three default statuses.
        assertThat(statusNames(id)).containsExactly("New", "Done")
    }

    @Test
    fun `workflow import rules`() {
        val id = createRoom()
        val workflow = File(folder(id), "workflow.json")
        // Each pair holds a bad workflow and a fragment expected in the import log's error.
        for ((content, error) in listOf(
            """[{"name":"New","type":"New","charging":false},{"name":"Busy","type":"InProgress","charging":false}]""" to "at least one 'Completed'",
            """[{"name":"New","type":"New","charging":false},{"name":"new ","type":"Completed","charging":false}]""" to "same name",
        )) {
            workflow.writeText(content)
            reload(id, "orderStatuses")
            // refused and logged: the room keeps its statuses and reports a configuration error
            assertThat(statusNames(id)).containsExactly("New", "In Progress", "Completed")
            assertThat(workflowImporter.importLog(id)!!.error).contains(error)
            assertThat(listed(id)!!["hasConfigurationErrors"].asBoolean()).isTrue()
        }
        // A valid workflow clears the room's configuration-error flag.
        workflow.writeText("""[{"name":"New","type":"New","charging":false},{"name":"Completed","type":"Completed","charging":false}]""")
        reload(id, "orderStatuses")
        assertThat(listed(id)!!["hasConfigurationErrors"].asBoolean()).isFalse()

        // a missing file is a configuration error too
        workflow.delete()
        reload(id, "orderStatuses")
        assertThat(listed(id)!!["hasConfigurationErrors"].asBoolean()).isTrue()
        File(folder(id), "room-details.md").delete()
        reload(id, "roomDetails")
        // With the details file gone, the details body is empty and the import log records why.
        assertThat(get("/api/rooms/$id/details").body).isNullOrEmpty()
        assertThat(json(get("/api/rooms/$id/roomDetailsImportLog"))["error"].asText()).isEqualTo("Configuration file is missing.")
    }

    @Test
    fun `room details, delivery options and announcements`() {
        val id = createRoom()
        assertThat(get("/api/rooms/$id/details", CUSTOMER).body).contains("<h1>Welcome</h1>")
        assertThat(get("/api/rooms/$id/deliveryOptions", CUSTOMER).statusCode).isEqualTo(HttpStatus.OK)

        val announcements = json(get("/api/announcements?roomId=$id", CUSTOMER))["_embedded"]["announcements"]
        // A new room comes with two announcements, both with empty text.
        assertThat(announcements.map { it["text"].asText() }).containsExactly("", "")
        val first = announcements[0]["id"].asLong()
        assertThat(post("/api/announcements/$first", """{"text":"No"}""", CUSTOMER).statusCode).isEqualTo(HttpStatus.FORBIDDEN)
        // The text is trimmed on save, and the editor is recorded as modifiedBy.
        assertThat(post("/api/announcements/$first", """{"text":" Closed Friday "}""").statusCode).isEqualTo(HttpStatus.OK)
        val edited = json(get("/api/announcements/$first", CUSTOMER))
        assertThat(edited["text"].asText()).isEqualTo("Closed Friday")
        assertThat(edited["modifiedBy"]["name"].isTextual).isTrue()
        assertThat(json(get("/api/announcements?roomId=$id"))["_embedded"]["announcements"]).hasSize(2)
    }

    @Test
    fun `back to sandbox, nightly licence check, print-room registration`() {
        val id = createRoom()
        // the API refuses publishing under the stand-in's licence, so the room is published directly
        val publish = { rooms.save(rooms.findById(id).get().apply { updateType(Room.Type.PUBLISHED_FAB_LAB) }) }
        publish()
        assertThat(listed(id, CUSTOMER)!!["type"].asText()).isEqualTo("PUBLISHED_FAB_LAB")
        // A published room cannot move straight to another published type; moving back to SANDBOX
        // is allowed and hides the room from customers again.
        val moved = post("/api/rooms/$id/type", """{"type":"PUBLISHED_MINI_ROOM"}""")
        assertThat(json(moved)["reason"].asText()).isEqualTo("ROOM_ALREADY_PUBLISHED")
        assertThat(post("/api/rooms/$id/type", """{"type":"SANDBOX"}""").statusCode).isEqualTo(HttpStatus.OK)
        assertThat(listed(id, CUSTOMER)).isNull()

        publish()
        // The task's run method is invoked through reflection, and afterwards the published room
        // is back to SANDBOX.
        ReflectionTestUtils.invokeMethod<Unit>(licenseCheck, "run")
        assertThat(rooms.findById(id).get().type).isEqualTo(Room.Type.SANDBOX)

        // Only checks that the registration task runs without throwing.
        ReflectionTestUtils.invokeMethod<Unit>(registration, "run")
    }
}
