/*
 * Tests product creation, modification and deletion, and the checks that the definition parser
 * applies, through the inherited HTTP helpers. The product helper turns any definition text into a
 * JSON string value, so even malformed JSON reaches the server, where parse failures come back as
 * 400 with reason PRODUCT_PARSING_ERROR and a readable message. The cutting helper wraps option
 * snippets in a minimal definition so that each parser rule can be tried alone.
 */
package com.brarorex.barista.web

import com.brarorex.barista.ApiTest
import com.fasterxml.jackson.databind.ObjectMapper
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus

/** Products with their definition JSON, and the rules of the definition parser. */
class ProductsJobTest : ApiTest() {
    /**
     * writeValueAsString on a String yields a quoted and escaped JSON literal, so {not json
     * becomes "{not json" and the request body stays valid.
     */
    private fun product(room: Long, definition: String) =
        post("/api/rooms/$room/products", """{"name":"Flyer","definition":${ObjectMapper().writeValueAsString(definition)}}""")

    /**
     * Options are inserted raw, so an empty argument gives an empty options array.
     */
    private fun cutting(options: String) = """{"attributes":{"cutting":{"options":[$options]}}}"""

    @Test
    fun `create, modify and delete a product`() {
        val room = room()
        // The name is trimmed, the description is rendered from Markdown to HTML, and the
        // definition's fields appear directly on the product in the response.
        val created = post(
            "/api/rooms/$room/products",
            """{"name":" Flyer ","description":"**A4**","definition":"{\"productVisibility\":\"PUBLISHED\",\"attributes\":{\"printColor\":{\"visible\":true},\"cutting\":{\"options\":[{\"name\":\"None\"},{\"name\":\"Trim\",\"cost\":1.5}]}}}"}"""
        )
        assertThat(created.statusCode).isEqualTo(HttpStatus.OK)
        val product = json(created)
        assertThat(product["name"].asText()).isEqualTo("Flyer")
        assertThat(product["description"].asText()).contains("<strong>A4</strong>")
        assertThat(product["productVisibility"].asText()).isEqualTo("PUBLISHED")
        assertThat(product["attributes"]["cutting"]["options"][1]["name"].asText()).isEqualTo("Trim")
        val id = product["id"].asLong()

        // An empty object is accepted as a definition and echoed back as-is, while the unbalanced
        // "{" on the next request is refused.
        val modified = post("/api/products/$id", """{"name":"Poster","description":null,"definition":"{}"}""")
        assertThat(modified.statusCode).isEqualTo(HttpStatus.OK)
        assertThat(json(modified)["name"].asText()).isEqualTo("Poster")
        assertThat(json(modified)["definition"].asText()).isEqualTo("{}")
        assertThat(post("/api/products/$id", """{"name":"Poster","description":null,"definition":"{"}""").statusCode)
            .isEqualTo(HttpStatus.BAD_REQUEST)

        assertThat(call(HttpMethod.DELETE, "/api/products/$id").statusCode).isEqualTo(HttpStatus.OK)
        // After the delete, the same modify request returns 404.
        assertThat(post("/api/products/$id", """{"name":"Poster","description":null}""").statusCode)
            .isEqualTo(HttpStatus.NOT_FOUND)

        val bad = product(room, "{not json")
        assertThat(bad.statusCode).isEqualTo(HttpStatus.BAD_REQUEST)
        assertThat(json(bad)["reason"].asText()).isEqualTo("PRODUCT_PARSING_ERROR")
    }

    @Test
    fun `definition parsing rules`() {
        val room = room()
        // Asserts the parsing reason and returns the message, so each rule below only has to
        // compare the text.
        fun refusal(definition: String) = json(product(room, definition)).let {
            assertThat(it["reason"].asText()).isEqualTo("PRODUCT_PARSING_ERROR")
            it["message"].asText()
        }
        assertThat(refusal(cutting(""))).isEqualTo("At least one option is required.")
        assertThat(refusal(cutting("""{"name":"Trim"},{"name":"TRIM"}""")))
            .isEqualTo("Option names must be unique (case insensitive).")
        // One option with an image and one without breaks the all-or-none rule.
        assertThat(refusal(cutting("""{"name":"Trim","image":"trim.png"},{"name":"None"}""")))
            .isEqualTo("Either all or no options must have images.")

        // unknown fields are ignored and enum values match whatever their case
        val lenient = product(room, """{"colour":"red","productVisibility":"published","attributes":{"size":1}}""")
        assertThat(lenient.statusCode).isEqualTo(HttpStatus.OK)
        // The lowercase visibility value is stored and returned in upper case.
        assertThat(json(lenient)["productVisibility"].asText()).isEqualTo("PUBLISHED")
    }
}
