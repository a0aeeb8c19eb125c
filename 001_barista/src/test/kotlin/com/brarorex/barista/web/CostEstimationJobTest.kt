/*
 * Exercises the cost estimation script API over HTTP: creating a script in a room, listing and
 * reading it, assigning it to products, estimating a cost through it and deleting it. Small
 * helpers build the JSON bodies; estimate is the one that posts as CUSTOMER, and refusal wraps it
 * to assert 422 and return the message. The first test follows one script through its whole life,
 * including each refusal along the way. The second keeps one script assigned and swaps its
 * content, reading back the reason for each way a script can break the contract.
 */
package com.brarorex.barista.web

import com.brarorex.barista.ApiTest
import com.fasterxml.jackson.databind.ObjectMapper
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus

/** Cost estimation scripts, their assignment to products and estimates through them. */
class CostEstimationJobTest : ApiTest() {
    private fun id(path: String, body: String) = json(post(path, body))["id"].asText()
    private fun product(room: Long) = id("/api/rooms/$room/products", """{"name":"Flyer","definition":"{}"}""")
    /**
     * Content goes through ObjectMapper so quotes and line breaks in the script become a valid
     * JSON string.
     */
    private fun script(room: Long, content: String) =
        post("/api/rooms/$room/costEstimationScripts", """{"name":"Per copy","content":${ObjectMapper().writeValueAsString(content)}}""")

    /**
     * The script id is inserted unquoted, so passing null yields JSON null, which removes the
     * product's script.
     */
    private fun apply(script: String?, product: String) =
        post("/api/products/applyCostEstimationScripts", """{"costEstimationScriptId":$script,"productIds":[$product]}""").statusCode

    private fun estimate(room: Long, product: String, delivery: String = "Pickup") = post(
        "/api/estimateCost", """{"roomId":$room,"productId":$product,"deliveryOptionName":"$delivery","copies":{"quantity":10}}""", CUSTOMER
    )

    /**
     * Asserts 422 and returns only the message field, so callers compare just the reason text.
     */
    private fun refusal(room: Long, product: String, delivery: String = "Pickup") = estimate(room, product, delivery).let {
        assertThat(it.statusCode).isEqualTo(HttpStatus.UNPROCESSABLE_CONTENT)
        json(it)["message"].asText()
    }

    @Test
    fun `write, assign and delete a script, and estimate with it`() {
        val room = room()
        val product = product(room)
        // The script charges 0.5 per copy; estimate always asks for 10 copies, so the total is 5,
        // and the second item echoes the delivery option's name.
        val created = script(
            room, "function estimateCost(input) { var c = input.copies.quantity * 0.5; " +
                "return {total: c, items: [{name: 'Printing', cost: c}, {name: input.deliveryOption.name, cost: 0, style: 'OPTION_2'}]}; }"
        )
        assertThat(created.statusCode).isEqualTo(HttpStatus.CREATED)
        val script = json(created)["id"].asText()
        assertThat(created.headers.location!!.path).isEqualTo("/api/costEstimationScripts/$script")

        val listed = get("/api/rooms/$room/costEstimationScripts")
        assertThat(json(listed).findValues("id").map { it.asText() }).containsExactly(script)
        // The list leaves script content out; only the single read returns it.
        assertThat(listed.body).doesNotContain("function")
        assertThat(json(get("/api/costEstimationScripts/$script"))["content"].asText()).startsWith("function estimateCost")
        // A body holding only a description is enough for an update; the content still runs in the
        // estimate below.
        val modified = post("/api/costEstimationScripts/$script", """{"description":"Half a dollar a copy"}""")
        assertThat(modified.statusCode).isEqualTo(HttpStatus.OK)
        assertThat(json(modified)["description"].asText()).isEqualTo("Half a dollar a copy")

        // Before assignment the product has no script, so estimation is refused.
        assertThat(refusal(room, product)).isEqualTo("Cost estimation not configured for selected product.")
        assertThat(apply(script, product)).isEqualTo(HttpStatus.OK)
        val estimate = json(estimate(room, product))
        assertThat(estimate["total"].decimalValue()).isEqualByComparingTo("5")
        // The item without a style comes back as OPTION_1, while the explicit OPTION_2 is kept.
        assertThat(estimate["items"].map { it["name"].asText() to it["style"].asText() })
            .containsExactly("Printing" to "OPTION_1", "Pickup" to "OPTION_2")
        assertThat(refusal(room, product, "Drone")).isEqualTo("Delivery option does not exist.")
        // An unknown product id gets its own message, not the one for an unconfigured product.
        assertThat(refusal(room, "999999999")).isEqualTo("Product does not exist.")

        // a script of another room is refused, and an assigned script can't be deleted
        assertThat(apply(json(script(room(), "x"))["id"].asText(), product)).isEqualTo(HttpStatus.UNPROCESSABLE_CONTENT)
        assertThat(call(HttpMethod.DELETE, "/api/costEstimationScripts/$script").statusCode)
            .isEqualTo(HttpStatus.UNPROCESSABLE_CONTENT)
        // Unassigning first is what lets the delete below succeed.
        assertThat(apply(null, product)).isEqualTo(HttpStatus.OK)
        assertThat(call(HttpMethod.DELETE, "/api/costEstimationScripts/$script").statusCode).isEqualTo(HttpStatus.OK)
        assertThat(get("/api/costEstimationScripts/$script").statusCode).isEqualTo(HttpStatus.NOT_FOUND)
    }

    @Test
    fun `a script breaking the contract answers 422 with the reason`() {
        val room = room()
        val product = product(room)
        // The content "x" is never evaluated here; failure replaces it before each estimate.
        val script = json(script(room, "x"))["id"].asText()
        apply(script, product)
        // Overwrites the content, estimates, and strips the fixed prefix of the error message so
        // only the reason remains.
        fun failure(content: String): String {
            post("/api/costEstimationScripts/$script", """{"content":${ObjectMapper().writeValueAsString(content)}}""")
            return refusal(room, product).removePrefix("An error occured while evaluating cost estimation script. Details: ")
        }
        // A wrongly named function, a missing items, a text total and a thrown error each give a
        // distinct reason.
        assertThat(failure("function estimate(input) { return {total: 1, items: []}; }")).contains("estimateCost")
        assertThat(failure("function estimateCost(input) { return {total: 1}; }")).isEqualTo("`items` must not be NULL")
        assertThat(failure("function estimateCost(input) { return {total: 'one', items: []}; }")).isEqualTo("`total` must be Number")
        assertThat(failure("function estimateCost(input) { throw new Error('out of paper'); }")).contains("out of paper")
    }
}
