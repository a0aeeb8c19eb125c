/*
 * Base of the job tests: the service as the application builds it (production profile, Derby,
 * Custom header), the print-management stand-in of stubs/ on a free port, GreenMail for SMTP and
 * the page-counter stand-in where the installer lays it. Relative paths resolve in target/test-run.
 */
package com.brarorex.barista

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.icegreen.greenmail.junit5.GreenMailExtension
import com.icegreen.greenmail.util.ServerSetup
import org.junit.jupiter.api.extension.RegisterExtension
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.http.client.JdkClientHttpRequestFactory
import org.springframework.test.context.ActiveProfiles
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.web.client.RestClient
import stubs.printserver.PrintServer
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("production")
abstract class ApiTest {
    @LocalServerPort
    var port = 0

    private val client by lazy {
        // the JDK client keeps no cookies, so each call authenticates by its own header
        RestClient.builder().requestFactory(JdkClientHttpRequestFactory()).baseUrl("http://localhost:$port")
            .defaultStatusHandler({ true }) { _, _ -> }.build()
    }

    /** Calls the service as [user] (an id on the print-management stand-in; null sends no header). */
    fun call(method: HttpMethod, path: String, user: Long? = OPERATOR, body: Any? = null): ResponseEntity<String> =
        client.method(method).uri(path).apply {
            if (user != null) header("Authorization", "Custom $SECRET:$user")
            when (body) {
                null -> {}
                is String -> contentType(MediaType.APPLICATION_JSON).body(body)
                else -> contentType(MediaType.MULTIPART_FORM_DATA).body(body)
            }
        }.retrieve().toEntity(String::class.java)

    fun get(path: String, user: Long? = OPERATOR) = call(HttpMethod.GET, path, user)
    fun post(path: String, body: Any? = null, user: Long? = OPERATOR) = call(HttpMethod.POST, path, user, body)
    fun json(response: ResponseEntity<String>): JsonNode = ObjectMapper().readTree(response.body ?: "null")

    /** The id that ends a created resource's Location. */
    fun id(location: URI?) = location!!.path.substringAfterLast('/').toLong()

    /** A new sandbox room, created by the operator. */
    fun room(name: String = "Room") = id(post("/api/rooms", """{"name":"$name"}""").headers.location)

    companion object {
        const val SECRET = "test-secret"
        const val OPERATOR = 1003L
        const val CUSTOMER = 1002L

        private val smtpPort = ServerSocket(0).use { it.localPort }

        @JvmField
        @RegisterExtension
        val greenMail = GreenMailExtension(ServerSetup(smtpPort, null, ServerSetup.PROTOCOL_SMTP))

        private val printServerPort = ServerSocket(0).use { it.localPort }.also {
            PrintServer.main(arrayOf("--port", "$it", "--secret", SECRET, "--smtp-port", "$smtpPort"))
        }

        /** What the installer lays: the secret file, .version and the page counter beside it. */
        private val secretFile = File("secret.properties").apply {
            listOf("barista", "data", "config").forEach { File(it).deleteRecursively() }
            writeText("secret=$SECRET\n")
            File(".version").writeText("1\n")
            File("app/v1").mkdirs()
            Files.copy(
                File(System.getProperty("stubs.pagecounter")).toPath(), File("app/v1/pagecounter-linux").toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES
            )
        }

        @JvmStatic
        @DynamicPropertySource
        fun properties(registry: DynamicPropertyRegistry) {
            registry.add("papercut.api-url") { "http://localhost:$printServerPort" }
            registry.add("papercut.secret") { secretFile.path }
        }
    }
}
