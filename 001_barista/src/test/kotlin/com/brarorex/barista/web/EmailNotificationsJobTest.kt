/*
 * Covers a room's e-mail notification settings over the API and the e-mails a customer receives
 * from order events, read from the greenMail server the base test provides. The first test lists
 * the four setting types, updates the first, checks validation and access, and previews a template
 * with placeholders. The second submits an order and moves it through In Progress and Completed,
 * waiting for each e-mail with the mail helper. Mails are matched by their exact subject, so the
 * default templates' wording is part of what is checked.
 */
package com.brarorex.barista.web

import com.brarorex.barista.ApiTest
import com.icegreen.greenmail.util.GreenMailUtil
import jakarta.mail.internet.MimeMessage
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.http.HttpStatus

/** A room's e-mail settings read, updated and previewed; the customer's e-mails on submit and status change. */
class EmailNotificationsJobTest : ApiTest() {
    @Test
    fun `settings are read, updated and previewed`() {
        val room = room("Mail Room")
        // Settings come back as a HAL list under _embedded, one entry per type, in the order
        // asserted.
        val settings = embedded("/api/rooms/$room/emailNotificationSettings", "emailNotificationSettings")
        assertThat(settings.map { it["type"].asText() }).containsExactly(
            "CUSTOMER_ORDER_SUBMITTED", "CUSTOMER_ORDER_STATUS_IN_PROGRESS",
            "CUSTOMER_ORDER_STATUS_COMPLETED", "CUSTOMER_RECEIVED_OPERATOR_COMMENT"
        )
        // The first setting, for a submitted order, is the one updated and previewed below.
        val id = settings[0]["id"].asLong()

        // ${'$'} puts a literal $ into the Kotlin string, so $productName reaches the server as a
        // placeholder.
        assertThat(post("/api/emailNotificationSettings/$id", """{"enabled":false,"subject":"Your ${'$'}productName order"}""").statusCode)
            .isEqualTo(HttpStatus.OK)
        // A message of only a space is rejected as blank.
        assertThat(post("/api/emailNotificationSettings/$id", """{"message":" "}""").statusCode).isEqualTo(HttpStatus.BAD_REQUEST)
        assertThat(post("/api/emailNotificationSettings/$id", """{"enabled":true}""", CUSTOMER).statusCode).isEqualTo(HttpStatus.FORBIDDEN)
        val updated = embedded("/api/rooms/$room/emailNotificationSettings", "emailNotificationSettings")[0]
        assertThat(updated["enabled"].asBoolean()).isFalse()
        assertThat(updated["subject"].asText()).isEqualTo("Your \$productName order")

        val request = """{"subject":"Hi ${'$'}customerName","message":"Ready at ${'$'}roomName <now>","actionLinkText":"View Order"}"""
        // Preview of id 0 gives 404, so a preview needs an existing setting even though the
        // template comes from the request.
        assertThat(post("/api/emailNotificationSettings/0/preview", request).statusCode).isEqualTo(HttpStatus.NOT_FOUND)
        val preview = json(post("/api/emailNotificationSettings/$id/preview", request))
        // Placeholders are filled with sample values; the HTML body escapes <now> while the text
        // body keeps it as typed.
        assertThat(preview["subject"].asText()).isEqualTo("Hi John")
        assertThat(preview["text"].asText()).contains("Ready at Mail Room <now>").contains("View Order")
        assertThat(preview["html"].asText()).contains("Ready at Mail Room &lt;now&gt;")
        // the preview leaves the stored settings as they were
        assertThat(embedded("/api/rooms/$room/emailNotificationSettings", "emailNotificationSettings")[0]["subject"].asText())
            .isEqualTo("Your \$productName order")
    }

    @Test
    fun `customer is told of the submitted order and of its status changes`() {
        val room = room("Mail Order Room")
        val order = order(room, product(room, "Poster"), CUSTOMER)
        mail("Your Poster order has been submitted to Mail Order Room.")

        // Maps each status type to its id, so the keys are types such as InProgress, not display
        // names.
        val statuses = embedded("/api/rooms/$room/orders/workflow", "workflows")
            .associate { it["status"]["type"].asText() to it["status"]["id"].asLong() }
        assertThat(post("/api/orders/$order/status", """{"id":${statuses["InProgress"]}}""").statusCode).isEqualTo(HttpStatus.OK)
        val inProgress = "Your Mail Order Room order of Poster is now in progress."
        mail(inProgress)
        assertThat(post("/api/orders/$order/status", """{"id":${statuses["Completed"]}}""").statusCode).isEqualTo(HttpStatus.OK)
        val completed = "Your Mail Order Room order of Poster has been completed."
        // The completed e-mail links to the customer's page for this order.
        assertThat(GreenMailUtil.getBody(mail(completed))).contains("/customer/rooms/$room/orders/$order")

        // back to In Progress from Completed tells nothing; Completed again tells again
        post("/api/orders/$order/status", """{"id":${statuses["InProgress"]}}""")
        post("/api/orders/$order/status", """{"id":${statuses["Completed"]}}""")
        // Two completed e-mails in total, while the in-progress subject still appears only once.
        mail(completed, 2)
        assertThat(greenMail.receivedMessages.count { it.subject == inProgress }).isEqualTo(1)
    }

    private fun embedded(path: String, rel: String) = json(get(path))["_embedded"][rel]

    /** Waits for the [count]th e-mail to helen with [subject] and returns it. */
    private fun mail(subject: String, count: Int = 1): MimeMessage {
        // Polls up to 100 times, 100 ms apart, about 10 s; it matches by subject alone and returns
        // the latest match once at least count exist.
        repeat(100) {
            val sent = greenMail.receivedMessages.filter { it.subject == subject }
            if (sent.size >= count) return sent.last().also {
                // Each returned e-mail must go to the customer's address only.
                assertThat(it.allRecipients.map(Any::toString)).containsExactly("helen@localhost")
            }
            Thread.sleep(100)
        }
        throw AssertionError("no e-mail '$subject': ${greenMail.receivedMessages.map { it.subject }}")
    }

    /**
     * The product is published with copies visible, so the customer can order it.
     */
    private fun product(room: Long, name: String) = json(post(
        "/api/rooms/$room/products",
        """{"name":"$name","description":null,"definition":"{\"productVisibility\":\"PUBLISHED\",\"attributes\":{\"copies\":{\"visible\":true}}}"}"""
    ))["id"].asLong()

    /**
     * Asserts 201 and returns the new order id, taken from the last path segment of the Location
     * header.
     */
    private fun order(room: Long, product: Long, user: Long) = post(
        "/api/rooms/$room/orders",
        """{"title":"Order","chargeAccount":{"id":2002,"type":"PERSONAL"},"deliveryOptionName":"Pickup",
           "deliveryOptionDescription":"Collect your order at the print room desk.","physicalCopySupplied":true,
           "productId":$product,"copies":{"quantity":2}}""",
        user
    ).also { assertThat(it.statusCode).isEqualTo(HttpStatus.CREATED) }.headers.location!!.path.substringAfterLast('/').toLong()
}
