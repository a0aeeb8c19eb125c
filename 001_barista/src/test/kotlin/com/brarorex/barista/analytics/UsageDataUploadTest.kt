/*
 * Drives the three anonymous usage uploaders end to end against data made through the REST API: a
 * room, a product with copies and physical copies enabled, and one customer order in that room.
 * Each uploader's private RestTemplate is bound by reflection to a MockRestServiceServer, which
 * answers one POST with success and records the posted body under the request's host, so no
 * request leaves the test. The uploads then run in installation, products, usage order with the
 * organization id. The recorded JSON is parsed per host, and this test's room and product are
 * found only through their CRC32 hashes salted with that id.
 */
package com.brarorex.barista.analytics

import com.brarorex.barista.ApiTest
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.common.hash.Hashing
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpMethod
import org.springframework.mock.http.client.MockClientHttpRequest
import org.springframework.test.util.ReflectionTestUtils
import org.springframework.test.web.client.MockRestServiceServer
import org.springframework.test.web.client.RequestMatcher
import org.springframework.test.web.client.match.MockRestRequestMatchers.method
import org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess
import org.springframework.web.client.RestTemplate

/** Background: the anonymous usage upload builds installation, products and usage data from the database. */
class UsageDataUploadTest : ApiTest() {
    @Autowired lateinit var organization: OrganizationInfoProvider
    @Autowired lateinit var installation: InstallationDataUploader
    @Autowired lateinit var products: ProductsDataUploader
    @Autowired lateinit var usage: UsageDataUploader

    @Test
    fun `installation, products and usage data are built and posted`() {
        val room = post("/api/rooms", """{"name":"Usage Room"}""").headers.location!!.path.substringAfterLast('/')
        val product = post("/api/rooms/$room/products", """{"name":"Usage Banner $room","definition":
            "{\"attributes\":{\"copies\":{\"visible\":true}},\"orderAttachments\":{\"fileUploadEnabled\":true,\"physicalCopyEnabled\":true}}"}""")
        assertThat(post("/api/rooms/$room/orders", order(json(product)["id"].asLong()), CUSTOMER).statusCode.value()).isEqualTo(201)

        val sent = mutableMapOf<String, String>()
        for (uploader in listOf(installation, products, usage)) {
            // Reads the private field named restTemplate, so renaming it in any uploader breaks
            // this binding; each server expects exactly one POST.
            val server = MockRestServiceServer.bindTo(ReflectionTestUtils.getField(uploader, "restTemplate") as RestTemplate).build()
            // The matcher only records the body and never fails; a second request to the same host
            // would overwrite the first entry.
            server.expect(method(HttpMethod.POST)).andExpect(RequestMatcher { sent[it.uri.host] = (it as MockClientHttpRequest).bodyAsString })
                .andRespond(withSuccess())
        }
        val org = organization.organizationId()
        assertThat(org).isEqualTo("STAND-IN-0001")
        // Order matters only for matching each body to its host; each call consumes the single
        // expectation set up above.
        installation.upload(org)
        products.upload(org)
        usage.upload(org)

        val tree = { host: String -> ObjectMapper().readTree(sent[host]) }
        assertThat(tree("uploads.example").let { it["papercutVersion"].asText() + " " + it["jobTicketingVersion"].asText() })
            .isEqualTo("22.1.0 *UNKNOWN/DEV*")
        // Rebuilds the hash the payloads are expected to carry, crc32 of "org|name" in hex text,
        // so the test can pick its own rows out of whatever other rooms the shared database holds.
        val hash = { s: String -> Hashing.crc32().hashString("$org|$s", Charsets.UTF_8).toString() }
        val banner = tree("functions.example").single { it["productId"].asText() == hash("Usage Banner $room") }
        assertThat(banner["roomId"].asText()).isEqualTo(hash(room))
        // The product definition turned copies and physical copies on and said nothing of colour,
        // giving true, false, true.
        assertThat(listOf(banner["copies"], banner["color"], banner["allowPhysicalDocument"]).map { it.asBoolean() })
            .containsExactly(true, false, true)
        val used = tree("analytics.example").single { it["roomId"].asText() == hash(room) }
        // One order still new, from one user, and nothing in progress; the values are compared as
        // text, so numbers and booleans alike go through asText.
        assertThat(listOf("roomPublished", "deliveryOptionsCount", "statusesNewCount", "ordersNewCount", "ordersNewLastDayCount",
            "ordersInProgressCount", "usersWithOrders").map { used[it].asText() })
            .containsExactly("false", "1", "1", "1", "1", "0", "1")
    }

    /**
     * Builds an order for the customer's personal account with one copy and a physical copy
     * supplied; only the product id varies.
     */
    private fun order(product: Long) =
        """{"title":"Banner","chargeAccount":{"id":2002,"type":"PERSONAL"},"deliveryOptionName":"Pickup",
           "deliveryOptionDescription":"Collect your order at the print room desk.","jobFiles":[],
           "physicalCopySupplied":true,"productId":$product,"copies":{"quantity":1}}"""
}
