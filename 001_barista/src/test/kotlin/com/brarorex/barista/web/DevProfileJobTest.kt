/*
 * Starts the whole application under the dev profile on a random port and checks Basic login, the
 * in-app print-management stub endpoints and the demo data endpoints. A stub print server is
 * launched on a free port when the class loads, and its URL is injected before the Spring context
 * starts. Each request goes through a fresh RestClient whose status handler accepts every status,
 * so the test reads 4xx codes instead of catching exceptions. The demo calls are checked against
 * OrderRepository and the job file folder from ApplicationSettings, not only against their
 * messages.
 */
package com.brarorex.barista.web

import com.brarorex.barista.configuration.settings.ApplicationSettings
import com.brarorex.barista.domain.order.OrderRepository
import com.fasterxml.jackson.databind.ObjectMapper
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.client.JdkClientHttpRequestFactory
import org.springframework.test.context.ActiveProfiles
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.web.client.RestClient
import stubs.printserver.PrintServer
import java.net.ServerSocket

/**
 * The dev profile (HTTP Basic against the dev users, the in-app print-management stub) and its
 * demo data, in a database and folders of its own since the demo wipes all orders.
 */
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = [
        "spring.datasource.url=jdbc:derby:barista-dev;create=true",
        "rooms-config-location=file:dev/config/rooms",
        "job-file-store-location=dev/data/files",
    ]
)
@ActiveProfiles("dev")
class DevProfileJobTest {
    @LocalServerPort var port = 0
    @Autowired lateinit var orders: OrderRepository
    @Autowired lateinit var settings: ApplicationSettings

    /**
     * Sends Basic credentials with the password equal to the username unless given; a null user
     * sends none. The always-true handler with an empty body keeps error statuses from throwing.
     */
    private fun call(method: HttpMethod, path: String, user: String? = "operator", password: String? = user, body: String? = null) =
        RestClient.builder().requestFactory(JdkClientHttpRequestFactory()).baseUrl("http://localhost:$port")
            .defaultStatusHandler({ true }) { _, _ -> }.build()
            .method(method).uri(path).headers { if (user != null) it.setBasicAuth(user, password!!) }
            .apply { if (body != null) contentType(MediaType.APPLICATION_JSON).body(body) }
            .retrieve().toEntity(String::class.java)

    /**
     * Always calls as operator, the default user.
     */
    private fun json(method: HttpMethod, path: String, body: String? = null) =
        ObjectMapper().readTree(call(method, path, body = body).body)

    @Test
    fun `dev login, in-app stub and demo data`() {
        assertThat(call(HttpMethod.GET, "/api/settings", user = null).statusCode).isEqualTo(HttpStatus.UNAUTHORIZED)
        assertThat(call(HttpMethod.GET, "/api/settings", password = "wrong").statusCode).isEqualTo(HttpStatus.UNAUTHORIZED)
        // Missing or wrong credentials give 401, while the right ones reach the settings, whose
        // active profiles include dev.
        assertThat(json(HttpMethod.GET, "/api/settings")["activeProfiles"].map { it.asText() }).contains("dev")
        // The student user is authenticated but may not reach onboarding.
        assertThat(call(HttpMethod.GET, "/api/onboarding", user = "student").statusCode).isEqualTo(HttpStatus.FORBIDDEN)

        // These internal stub endpoints answer without any credentials.
        val license = ObjectMapper().readTree(call(HttpMethod.GET, "/api/internal/license", user = null).body)
        assertThat(license["licensed"].asBoolean()).isTrue()
        assertThat(ObjectMapper().readTree(call(HttpMethod.GET, "/api/internal/users/1006", user = null).body)["username"].asText())
            .isEqualTo("student")

        val room = call(HttpMethod.POST, "/api/rooms", body = """{"name":"Demo Room"}""").headers.location!!.path.substringAfterLast('/')
        call(HttpMethod.POST, "/api/rooms/$room/products", body = """{"name":"Flyer","definition":
            "{\"attributes\":{\"copies\":{\"visible\":true},\"printColor\":{\"visible\":true},\"cutting\":{\"options\":[{\"name\":\"None\"},{\"name\":\"Trim\"}]}}}"}""")
        assertThat(json(HttpMethod.GET, "/api/demo/users?count=3")["message"].asText()).isEqualTo("Created 3 users.")
        // A count of 101 users is refused, as is 1001 orders below.
        assertThat(call(HttpMethod.GET, "/api/demo/users?count=101").statusCode).isEqualTo(HttpStatus.BAD_REQUEST)
        // Counting through the repository checks that exactly four orders were added, whatever the
        // database held before.
        val before = orders.count()
        assertThat(json(HttpMethod.GET, "/api/demo/orders?count=4&roomId=$room")["message"].asText()).isEqualTo("Created 4 orders.")
        assertThat(orders.count()).isEqualTo(before + 4)
        assertThat(call(HttpMethod.GET, "/api/demo/orders?count=1001").statusCode).isEqualTo(HttpStatus.BAD_REQUEST)

        // Deleting the demo orders empties both the order table and the job file store folder.
        assertThat(json(HttpMethod.DELETE, "/api/demo/orders")["message"].asText()).isEqualTo("Deleted all orders.")
        assertThat(orders.count()).isZero()
        assertThat(settings.jobFileStoreLocation.file.listFiles().orEmpty()).isEmpty()
    }

    companion object {
        /**
         * ServerSocket(0) picks a free port and closes it, then the stub is started on that port
         * with its secret and SMTP port 0; this runs once, when the class loads.
         */
        private val printServerPort = ServerSocket(0).use { it.localPort }.also {
            PrintServer.main(arrayOf("--port", "$it", "--secret", "barista-dev-secret", "--smtp-port", "0"))
        }

        @JvmStatic
        @DynamicPropertySource
        fun properties(registry: DynamicPropertyRegistry) {
            registry.add("papercut.api-url") { "http://localhost:$printServerPort" }
        }
    }
}
