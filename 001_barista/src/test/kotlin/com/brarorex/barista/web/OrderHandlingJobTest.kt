/*
 * Tests the operator side of order handling over the API: the board and its filters, workflow and
 * status changes, charging, comments, the notification feed with its STOMP topics, and the CSV
 * report. Every test makes a fresh room through roomWithWorkflow, which writes a four-status
 * workflow file into the room's config folder and asks the server to reload it, and usually one
 * order by the customer through order. Helpers return ids taken from Location headers or from
 * embedded HAL lists, and access is checked by passing CUSTOMER or other user ids to the same
 * calls.
 */
package com.brarorex.barista.web

import com.brarorex.barista.ApiTest
import com.icegreen.greenmail.util.GreenMailUtil
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.messaging.simp.stomp.StompFrameHandler
import org.springframework.messaging.simp.stomp.StompHeaders
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter
import org.springframework.web.socket.WebSocketHttpHeaders
import org.springframework.web.socket.client.standard.StandardWebSocketClient
import org.springframework.web.socket.messaging.WebSocketStompClient
import java.io.File
import java.lang.reflect.Type
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Board, workflow and status, charge, comments, notification feed, report, STOMP topics. */
class OrderHandlingJobTest : ApiTest() {
    @Test
    fun `board, search, workflow and status changes`() {
        val (room, order) = roomWithOrder()
        // The order title is Posters-<room>, so this keyword finds it, while the nothing-<room>
        // keyword finds no order.
        val board = embedded(get("/api/rooms/$room/orders?keyword=Posters-$room"), "orders")
        assertThat(board.map { it["id"].asLong() }).containsExactly(order)
        assertThat(embedded(get("/api/rooms/$room/orders?keyword=nothing-$room"), "orders")).isEmpty()
        // The customer may not read the board.
        assertThat(get("/api/rooms/$room/orders", CUSTOMER).statusCode).isEqualTo(HttpStatus.FORBIDDEN)

        val workflow = embedded(get("/api/rooms/$room/orders/workflow"), "workflows")
        // The statuses follow the workflow file written by roomWithWorkflow, in file order, and a
        // new order sits under New.
        assertThat(workflow.map { it["status"]["name"].asText() }).containsExactly("New", "In Progress", "Paid", "Completed")
        assertThat(workflow[0]["orders"].map { it["id"].asLong() }).containsExactly(order)

        // In Progress has charging off, so the move is accepted without any charge.
        assertThat(status(order, statusId(room, "In Progress")).statusCode).isEqualTo(HttpStatus.OK)
        assertThat(json(get("/api/orders/$order"))["status"]["name"].asText()).isEqualTo("In Progress")
        // Filtering the board by status id finds the moved order.
        assertThat(embedded(get("/api/rooms/$room/orders?statusId=${statusId(room, "In Progress")}"), "orders")).hasSize(1)
        // a charging status needs the order charged first
        assertThat(status(order, statusId(room, "Paid")).statusCode).isEqualTo(HttpStatus.UNPROCESSABLE_CONTENT)
        assertThat(json(get("/api/orders/$order"))["status"]["name"].asText()).isEqualTo("In Progress")
    }

    @Test
    fun `charge, refusals and charging status`() {
        val (room, order) = roomWithOrder()
        // The charge response is the order, whose payment shows the charged flag and amount.
        val charged = json(charge(order, "0.5"))
        assertThat(charged["payment"]["charged"].asBoolean()).isTrue()
        assertThat(charged["payment"]["amount"].decimalValue()).isEqualByComparingTo("0.5")
        // Paid has charging on, and now that the order is charged the move is accepted.
        assertThat(status(order, statusId(room, "Paid")).statusCode).isEqualTo(HttpStatus.OK)

        // A second charge of the same order is refused with ORDER_ALREADY_CHARGED.
        val again = charge(order, "0.5")
        assertThat(again.statusCode).isEqualTo(HttpStatus.UNPROCESSABLE_CONTENT)
        assertThat(json(again)["reason"].asText()).isEqualTo("ORDER_ALREADY_CHARGED")

        // leonard's shared account PIN/3333 holds no credit
        val poor = order(room, product(room), 1004, """{"id":4003,"type":"SHARED","name":"PIN/3333"}""")
        // The shared account has no credit, so the charge is refused and the order stays
        // uncharged.
        val refused = charge(poor, "1")
        assertThat(refused.statusCode).isEqualTo(HttpStatus.UNPROCESSABLE_CONTENT)
        assertThat(json(refused)["reason"].asText()).isEqualTo("NOT_ENOUGH_CREDIT")
        assertThat(json(get("/api/orders/$poor"))["payment"]["charged"].asBoolean()).isFalse()

        // An adjustment sent without a reason is rejected as a bad request.
        val noReason = post("/api/charge", """{"orderId":$poor,"amount":1,"adjustment":1}""")
        assertThat(noReason.statusCode).isEqualTo(HttpStatus.BAD_REQUEST)
        // Charging as the customer is forbidden.
        assertThat(charge(poor, "1", user = CUSTOMER).statusCode).isEqualTo(HttpStatus.FORBIDDEN)
    }

    @Test
    fun `comments, their visibility and the e-mail to the customer`() {
        val (_, order) = roomWithOrder()
        val comments = "/api/orders/$order/comments"
        // The customer may post external comments on their own order but not internal ones, and
        // user 1006, who does not own it, may not post.
        assertThat(post("$comments/external", """{"text":"Can you staple?"}""", CUSTOMER).statusCode).isEqualTo(HttpStatus.CREATED)
        assertThat(post("$comments/internal", """{"text":"check stock"}""").statusCode).isEqualTo(HttpStatus.CREATED)
        assertThat(post("$comments/internal", """{"text":"sneaky"}""", CUSTOMER).statusCode).isEqualTo(HttpStatus.FORBIDDEN)
        assertThat(post("$comments/external", """{"text":"not mine"}""", 1006).statusCode).isEqualTo(HttpStatus.FORBIDDEN)
        // A comment of only a space is rejected as blank.
        assertThat(post("$comments/external", """{"text":" "}""", CUSTOMER).statusCode).isEqualTo(HttpStatus.BAD_REQUEST)
        assertThat(post("$comments/external", """{"text":"Done $order"}""").statusCode).isEqualTo(HttpStatus.CREATED)

        // Lists the comment texts as seen by the given user.
        val texts = { user: Long -> embedded(get(comments, user), "comments").map { it["text"].asText() } }
        assertThat(texts(OPERATOR)).containsExactlyInAnyOrder("Can you staple?", "check stock", "Done $order")
        // The customer sees the external comments only; the internal one stays hidden.
        assertThat(texts(CUSTOMER)).containsExactlyInAnyOrder("Can you staple?", "Done $order")
        assertThat(get(comments, 1006).statusCode).isEqualTo(HttpStatus.FORBIDDEN)

        // Waits up to 20 s for the e-mail carrying the operator's external comment, checking the
        // deadline before each wait of up to 1 s for one more message.
        val deadline = System.currentTimeMillis() + 20_000
        while (greenMail.receivedMessages.none { GreenMailUtil.getBody(it).contains("Done $order") }) {
            assertThat(System.currentTimeMillis()).`as`("e-mail to the customer").isLessThan(deadline)
            greenMail.waitForIncomingEmail(1000, greenMail.receivedMessages.size + 1)
        }
        val mail = greenMail.receivedMessages.first { GreenMailUtil.getBody(it).contains("Done $order") }
        // The e-mail goes to the order's customer only.
        assertThat(mail.allRecipients.map { it.toString() }).containsExactly("helen@localhost")
    }

    @Test
    fun `notification feed and live topics`() {
        val (room, order) = roomWithOrder()
        val messages = LinkedBlockingQueue<String>()
        val stomp = WebSocketStompClient(StandardWebSocketClient())
        // Authenticates with the Custom scheme carrying the secret and the operator id, and waits
        // up to 10 s for the session.
        val session = stomp.connectAsync(
            "ws://localhost:$port/api/notifications/websocket",
            WebSocketHttpHeaders().apply { add("Authorization", "Custom $SECRET:$OPERATOR") },
            object : StompSessionHandlerAdapter() {}
        ).get(10, TimeUnit.SECONDS)
        // Each frame puts only its destination on the queue; the payload is read as bytes and
        // ignored.
        listOf("/topic/orders.updated", "/topic/orderNotifications.updated").forEach { topic ->
            session.subscribe(topic, object : StompFrameHandler {
                override fun getPayloadType(headers: StompHeaders): Type = ByteArray::class.java
                override fun handleFrame(headers: StompHeaders, payload: Any?) {
                    messages.add(headers.destination!!)
                }
            })
        }
        // Gives the subscriptions time to register before the status change that should publish on
        // them.
        Thread.sleep(500)
        try {
            assertThat(status(order, statusId(room, "In Progress")).statusCode).isEqualTo(HttpStatus.OK)
            // Reads the room's notification feed, filtered by the given query string.
            val feed = { query: String -> embedded(get("/api/rooms/$room/orderNotifications$query"), "orderNotifications") }
            val unread = feed("?status=UNREAD")
            // The status change made exactly one unread STATUS_CHANGED notification naming the new
            // status.
            assertThat(unread.map { it["type"].asText() }).containsExactly("STATUS_CHANGED")
            assertThat(unread[0]["orderStatusChangedTo"].asText()).isEqualTo("In Progress")

            val one = unread[0]["id"].asLong()
            // Marks it read, then unread again, then the room-wide call marks all read, so the
            // READ feed holds that one notification.
            assertThat(post("/api/orderNotifications/$one", """{"status":"READ"}""").statusCode).isEqualTo(HttpStatus.OK)
            assertThat(feed("?status=UNREAD")).isEmpty()
            assertThat(post("/api/orderNotifications/$one", """{"status":"UNREAD"}""").statusCode).isEqualTo(HttpStatus.OK)
            assertThat(post("/api/rooms/$room/orderNotifications", """{"status":"READ"}""").statusCode).isEqualTo(HttpStatus.OK)
            assertThat(feed("?status=READ").map { it["id"].asLong() }).containsExactly(one)

            // the feed topic is sampled (15 s by default)
            val seen = mutableSetOf<String>()
            // Collects distinct destinations, waiting up to 20 s for each message since the feed
            // topic is only sent at its sampling interval; a timeout breaks out and the assertion
            // shows what arrived.
            while (seen.size < 2) seen += messages.poll(20, TimeUnit.SECONDS) ?: break
            assertThat(seen).containsExactlyInAnyOrder("/topic/orders.updated", "/topic/orderNotifications.updated")
        } finally {
            // Runs even when an assertion fails, so the session and client don't outlive the test.
            session.disconnect()
            stomp.stop()
        }
    }

    @Test
    fun `orders report columns`() {
        val room = roomWithWorkflow()
        // The Coil option carries a Colour sub-attribute, which becomes its own report column
        // named "Coil Colour".
        val product = json(post("/api/rooms/$room/products", """{"name":"Booklet","description":"A5","definition":"{\"productVisibility\":\"PUBLISHED\",\"attributes\":{\"binding\":{\"options\":[{\"name\":\"Coil\",\"attributes\":[{\"name\":\"Colour\",\"options\":[{\"name\":\"Black\"}]}]}]}}}"}"""))["id"].asLong()
        val order = order(room, product, extra = ""","binding":{"name":"Coil","subAttributes":[{"name":"Colour","value":"Black"}]},"custom":{"name":"Course","fields":[{"name":"Code","value":"PHY101"}]}""")
        // 0.125 is charged and appears in the report as $0.13.
        assertThat(charge(order, "0.125").statusCode).isEqualTo(HttpStatus.OK)
        val report = get("/reports/orders?roomId=$room")
        assertThat(report.headers.contentDisposition.filename).isEqualTo("orders.csv")
        // The CSV starts with a UTF-8 byte order mark, followed by quoted headers.
        assertThat(report.body).startsWith("\uFEFF\"Date submitted\",\"Order number\",")

        // Strips the mark, splits on commas and removes the quotes around each cell, which
        // requires that no cell holds a comma; the header and the single order row are then
        // destructured.
        val rows = { csv: String? -> csv!!.removePrefix("\uFEFF").trim().lines().map { line -> line.split(',').map { it.removeSurrounding("\"") } } }
        val (header, row) = rows(report.body)
        // Looks a cell up by column name, so a change of column order does not break these checks.
        val cell = { name: String -> row[header.indexOf(name)] }
        // containsSubsequence checks that these columns appear in this relative order, not that
        // they are adjacent.
        assertThat(header).containsSubsequence("Binding", "Coil Colour", "Front cover", "Material color", "Course Code", "Delivery option")
        assertThat(header.size).isEqualTo(row.size)
        assertThat(cell("Order number")).isEqualTo("$order")
        assertThat(cell("Customer name")).isEqualTo("Helen Smith")
        assertThat(cell("Order status")).isEqualTo("New")
        assertThat(cell("Charged")).isEqualTo("Yes")
        assertThat(cell("Charged amount")).isEqualTo("$0.13")
        assertThat(cell("Charged by operator")).isEqualTo("operator")
        assertThat(cell("Charged account type")).isEqualTo("USER")
        assertThat(cell("Charged account name")).isEqualTo("helen")
        assertThat(cell("Physical document")).isEqualTo("Yes")
        assertThat(cell("Copies")).isEqualTo("10")
        assertThat(cell("Coil Colour")).isEqualTo("Black")
        assertThat(cell("Course Code")).isEqualTo("PHY101")
        assertThat(cell("Delivery option")).isEqualTo("Pickup")
        // submitted time shown at the caller's UTC offset
        val shifted = rows(get("/reports/orders?roomId=$room&utcOffset=600").body)[1][0]
        val time = { text: String -> LocalDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")) }
        assertThat(Duration.between(time(cell("Date submitted")), time(shifted))).isEqualTo(Duration.ofHours(10))
        assertThat(get("/reports/orders?roomId=$room", CUSTOMER).statusCode).isEqualTo(HttpStatus.FORBIDDEN)
    }

    /**
     * A response lacking _embedded or the given rel yields an empty list rather than failing on
     * null.
     */
    private fun embedded(response: ResponseEntity<String>, rel: String) = json(response)["_embedded"]?.get(rel)?.toList().orEmpty()

    private fun roomWithWorkflow(): Long {
        // nanoTime in the name keeps room names distinct across tests.
        val room = room("Orders ${System.nanoTime()}")
        // The folder name pads the room id to two digits, so room 7 gives room-07 and 123 gives
        // room-123. Paid has type InProgress but charging on, which is why it needs a charged
        // order.
        File("config/rooms/room-%02d/workflow.json".format(room)).writeText(
            """[{"name":"New","type":"New","charging":false},{"name":"In Progress","type":"InProgress","charging":false},
               {"name":"Paid","type":"InProgress","charging":true},{"name":"Completed","type":"Completed","charging":false}]"""
        )
        // The reload makes the server read the workflow file just written.
        assertThat(get("/api/rooms/$room/settings/orderStatuses/reload").statusCode).isEqualTo(HttpStatus.OK)
        return room
    }

    private fun product(room: Long) =
        json(post("/api/rooms/$room/products", """{"name":"Flyer","description":"A4","definition":"{\"productVisibility\":\"PUBLISHED\"}"}"""))["id"].asLong()

    /**
     * account defaults to the customer's personal account; extra is appended before the closing
     * brace, so it must start with a comma.
     */
    private fun order(room: Long, product: Long, user: Long = CUSTOMER, account: String = """{"id":2002,"type":"PERSONAL"}""", extra: String = ""): Long {
        val response = post(
            "/api/rooms/$room/orders",
            """{"title":"Posters-$room","chargeAccount":$account,"deliveryOptionName":"Pickup","deliveryOptionDescription":"Desk",
               "physicalCopySupplied":true,"productId":$product,"copies":{"quantity":10}$extra}""",
            user
        )
        assertThat(response.statusCode).isEqualTo(HttpStatus.CREATED)
        return id(response.headers.location)
    }

    /**
     * Pairs the new room with one order in it, for destructuring by the tests.
     */
    private fun roomWithOrder() = roomWithWorkflow().let { it to order(it, product(it)) }

    /**
     * Finds a status id by its display name in the room's workflow listing.
     */
    private fun statusId(room: Long, name: String) = embedded(get("/api/rooms/$room/orders/workflow"), "workflows")
        .map { it["status"] }.first { it["name"].asText() == name }["id"].asLong()

    private fun status(order: Long, status: Long) = post("/api/orders/$order/status", """{"id":$status}""")

    /**
     * Charges as OPERATOR unless told otherwise; the amount is inserted as a bare JSON number.
     */
    private fun charge(order: Long, amount: String, user: Long = OPERATOR) =
        post("/api/charge", """{"orderId":$order,"amount":$amount}""", user)
}
