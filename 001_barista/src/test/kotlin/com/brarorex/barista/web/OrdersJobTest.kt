/*
 * Drives the order endpoints over HTTP with the request helpers inherited from ApiTest and checks
 * status codes and JSON bodies. Each test builds a fresh room and a product in it, and most also
 * upload a job file. The ids that product and upload return are spliced into the JSON body that
 * submit posts. The tests check who may submit, see, download, change or delete an order, how the
 * download name is built, how a status past New locks an order, and which validation messages and
 * per-room limits apply.
 */
package com.brarorex.barista.web

import com.brarorex.barista.ApiTest
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.core.io.ByteArrayResource
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.util.LinkedMultiValueMap

/** Submit (own / on behalf), my orders, view, download, modify and delete orders. */
class OrdersJobTest : ApiTest() {
    /**
     * The product definition travels as an escaped JSON string inside the request body, and it
     * makes copies visible; only the new product's id is returned to the caller.
     */
    private fun product(room: Long) = json(
        post(
            "/api/rooms/$room/products",
            """{"name":"Flyer","definition":"{\"productVisibility\":\"PUBLISHED\",\"attributes\":{\"copies\":{\"visible\":true}}}"}"""
        )
    )["id"].asLong()

    /**
     * The file body is always the bytes of "flyer"; only the name varies, and the id of the stored
     * upload is returned.
     */
    private fun upload(user: Long, name: String = "flyer.txt") = json(post("/api/jobFiles", LinkedMultiValueMap<String, Any>().apply {
        // The anonymous subclass supplies a filename because a plain ByteArrayResource has none,
        // and Spring's multipart writer sends a part without a filename as an ordinary form field
        // rather than a file.
        add("file", object : ByteArrayResource("flyer".toByteArray()) {
            override fun getFilename() = name
        })
    }, user))["id"].asLong()

    /**
     * extra is raw JSON appended directly after productId, so it must begin with a comma; passing
     * any extra replaces the default copies block, and the raw response is returned so callers can
     * read the status and the Location header.
     */
    private fun submit(room: Long, product: Long, user: Long = CUSTOMER, extra: String = ""","copies":{"quantity":10}""") =
        post(
            "/api/rooms/$room/orders",
            """{"title":"Flyers","chargeAccount":{"id":2002,"type":"PERSONAL"},"deliveryOptionName":"Pickup",
               "deliveryOptionDescription":"Collect at the desk","physicalCopySupplied":false,"productId":$product$extra}""",
            user
        )

    @Test
    fun `submit own order and one on behalf of a customer, then list my orders`() {
        val room = room()
        val product = product(room)
        val file = upload(CUSTOMER)
        // The copies block is repeated here because a custom extra replaces the default one.
        val own = submit(room, product, extra = ""","copies":{"quantity":10},"jobFiles":[{"id":$file}]""")
        assertThat(own.statusCode).isEqualTo(HttpStatus.CREATED)
        assertThat(json(own)["status"]["name"].asText()).isEqualTo("New")
        assertThat(json(own)["jobFiles"][0]["id"].asLong()).isEqualTo(file)

        // Picks the first user that the keyword search returns and uses its id as the order's
        // owner.
        val student = json(get("/api/users?keyword=stu"))["_embedded"]["users"][0]["id"].asLong()
        // A customer may not name another user as the owner, but the operator on the next line
        // may.
        assertThat(submit(room, product, CUSTOMER, ""","userId":$student""").statusCode).isEqualTo(HttpStatus.FORBIDDEN)
        val onBehalf = submit(room, product, OPERATOR, ""","userId":$student""")
        assertThat(onBehalf.statusCode).isEqualTo(HttpStatus.CREATED)
        assertThat(json(onBehalf)["user"]["fullName"].asText()).isEqualTo("Sam Student")

        val mine = json(get("/api/me/orders?roomId=$room", CUSTOMER))["_embedded"]["orders"]
        // Each user's own list holds only their order, so an order placed on someone's behalf
        // belongs to the named user and not to whoever submitted it.
        assertThat(mine.map { it["id"].asLong() }).containsExactly(id(own.headers.location))
        val students = json(get("/api/me/orders?roomId=$room", student))["_embedded"]["orders"]
        assertThat(students.map { it["id"].asLong() }).containsExactly(id(onBehalf.headers.location))
    }

    @Test
    fun `view, download, modify and delete an order`() {
        val room = room()
        val product = product(room)
        val file = upload(CUSTOMER)
        // This extra has no copies block, so the order lacks the copies attribute that the product
        // shows, which is what the match status below reports.
        val order = id(submit(room, product, extra = ""","jobFiles":[{"id":$file}]""").headers.location)

        val view = json(get("/api/orders/$order", CUSTOMER))
        assertThat(view["title"].asText()).isEqualTo("Flyers")
        // the product shows copies but the order has none
        assertThat(view["productMatchStatus"]["matches"].asBoolean()).isFalse()
        assertThat(view["productMatchStatus"]["nonMatchReasons"].map { it.asText() }).containsExactly("ATTRIBUTE_ADDED")
        assertThat(get("/api/orders/$order", 1006).statusCode).isEqualTo(HttpStatus.FORBIDDEN)

        // downloadUrl is absolute; keeping only the text after the port number leaves a path that
        // the request helpers can send to the test server.
        val url = view["jobFiles"][0]["downloadUrl"].asText().substringAfter("$port")
        val download = get(url, CUSTOMER)
        assertThat(download.body).isEqualTo("flyer")
        // The download name joins the order id, the owner's full name and the uploaded file name,
        // separated by " - ".
        assertThat(download.headers.getFirst("Content-Disposition")).contains("\"$order - Helen Smith - flyer.txt\"")
        // quotes in a file name don't end the plain name early
        val quoted = id(submit(room, product, extra = ""","jobFiles":[{"id":${upload(CUSTOMER, "say \"hi\".txt")}}]""").headers.location)
        val quotedUrl = json(get("/api/orders/$quoted", CUSTOMER))["jobFiles"][0]["downloadUrl"].asText().substringAfter("$port")
        // Each double quote in the uploaded name becomes an underscore, and the trailing semicolon
        // in the expectation shows where the quoted filename ends.
        assertThat(get(quotedUrl, CUSTOMER).headers.getFirst("Content-Disposition")).contains("filename=\"$quoted - Helen Smith - say _hi_.txt\";")
        // The default caller, unlike another customer, may download the file.
        assertThat(get(url).statusCode).isEqualTo(HttpStatus.OK)
        // another customer, and a file on no order, are refused as unknown
        assertThat(get(url, 1006).statusCode).isEqualTo(HttpStatus.NOT_FOUND)
        // A file that was uploaded but never attached to an order is reported as not found, even
        // to the user who uploaded it.
        assertThat(get("/files/${upload(CUSTOMER)}", CUSTOMER).statusCode).isEqualTo(HttpStatus.NOT_FOUND)

        assertThat(post("/api/orders/$order", """{"title":"Mine"}""", 1006).statusCode).isEqualTo(HttpStatus.FORBIDDEN)
        // jobFilesRemoved takes file ids, and the removed file stays in the order's list with its
        // deleted flag set.
        val modified = post("/api/orders/$order", """{"title":"Flyers v2","copies":{"quantity":20},"jobFilesRemoved":[$file]}""", CUSTOMER)
        assertThat(modified.statusCode).isEqualTo(HttpStatus.OK)
        assertThat(json(modified)["title"].asText()).isEqualTo("Flyers v2")
        assertThat(json(modified)["copies"]["quantity"].asLong()).isEqualTo(20)
        assertThat(json(modified)["jobFiles"][0]["deleted"].asBoolean()).isTrue()
        // the removed file is gone from the store: the download sends the caller to the 404 page
        assertThat(get(url, CUSTOMER).headers.location.toString()).isEqualTo("/404")

        // Deleting needs rights the owning customer lacks; after the default caller deletes the
        // order, reading it gives 404.
        assertThat(call(HttpMethod.DELETE, "/api/orders/$order", CUSTOMER).statusCode).isEqualTo(HttpStatus.FORBIDDEN)
        assertThat(call(HttpMethod.DELETE, "/api/orders/$order").statusCode).isEqualTo(HttpStatus.OK)
        assertThat(get("/api/orders/$order").statusCode).isEqualTo(HttpStatus.NOT_FOUND)
    }

    @Test
    fun `an order past New can no longer be modified by its owner nor deleted`() {
        val room = room()
        val order = id(submit(room, product(room)).headers.location)
        // Takes the status entry of each workflow and picks the first whose type is InProgress;
        // first throws if the room has none.
        val inProgress = json(get("/api/rooms/$room/orders/workflow"))["_embedded"]["workflows"]
            .map { it["status"] }.first { it["type"].asText() == "InProgress" }["id"].asLong()
        assertThat(post("/api/orders/$order/status", """{"id":$inProgress}""").statusCode).isEqualTo(HttpStatus.OK)

        // Once the order has left New, its owner gets 403 for a change, and even the default
        // caller gets 422 with a message when deleting.
        assertThat(post("/api/orders/$order", """{"title":"Late"}""", CUSTOMER).statusCode).isEqualTo(HttpStatus.FORBIDDEN)
        val delete = call(HttpMethod.DELETE, "/api/orders/$order")
        assertThat(delete.statusCode).isEqualTo(HttpStatus.UNPROCESSABLE_CONTENT)
        assertThat(json(delete)["message"].asText()).isEqualTo("Only orders with status type 'New' can be deleted.")
    }

    @Test
    fun `invalid orders are refused with the reason and a sandbox room takes five orders`() {
        val room = room()
        val product = product(room)
        // Zero is below the allowed range of 1 to 9,999,999 copies, so the order is refused with
        // 400.
        val copies = submit(room, product, extra = ""","copies":{"quantity":0}""")
        assertThat(copies.statusCode).isEqualTo(HttpStatus.BAD_REQUEST)
        assertThat(json(copies)["message"].asText()).isEqualTo("Copies quantity has to be between 1 and 9,999,999.")
        // A custom block whose fields list is empty is refused with this message.
        val custom = submit(room, product, extra = ""","custom":{"name":"Course","fields":[]}""")
        assertThat(json(custom)["message"].asText()).isEqualTo("at least one custom field is required")

        // The two refused orders above do not count, so five more orders are created in the new
        // room before the sixth hits the sandbox limit.
        repeat(5) { assertThat(submit(room, product).statusCode).isEqualTo(HttpStatus.CREATED) }
        val sixth = submit(room, product)
        assertThat(sixth.statusCode).isEqualTo(HttpStatus.UNPROCESSABLE_CONTENT)
        assertThat(json(sixth)["reason"].asText()).isEqualTo("SANDBOX_ORDERS_LIMIT_REACHED")
    }
}
