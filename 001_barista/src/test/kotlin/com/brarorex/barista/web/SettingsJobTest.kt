/*
 * Walks the settings endpoints in one test, passing user = null to send a request without a user.
 * Settings need a signed-in user, while language and analytics answer without one. The onboarding
 * marker reads false until the default caller posts to it, after which it reads true, and a
 * customer may not read it.
 */
package com.brarorex.barista.web

import com.brarorex.barista.ApiTest
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.http.HttpStatus

/** Settings, licence, language, analytics flag and the onboarding marker. */
class SettingsJobTest : ApiTest() {
    @Test
    fun `settings, licence, language, analytics and onboarding`() {
        assertThat(get("/api/settings", user = null).statusCode).isEqualTo(HttpStatus.UNAUTHORIZED)
        assertThat(json(get("/api/settings"))["currency"].asText()).isEqualTo("$")

        // the stand-in's licence always refuses
        val license = json(get("/api/license"))
        assertThat(license["valid"].asBoolean()).isFalse()
        assertThat(license["rooms"].asInt()).isZero()

        assertThat(get("/api/language", user = null).statusCode).isEqualTo(HttpStatus.OK)
        assertThat(get("/api/analytics", user = null).statusCode).isEqualTo(HttpStatus.OK)

        // The body is the plain text false, not a JSON object.
        assertThat(get("/api/onboarding").body).isEqualTo("false")
        assertThat(get("/api/onboarding", CUSTOMER).statusCode).isEqualTo(HttpStatus.FORBIDDEN)
        assertThat(post("/api/onboarding").statusCode).isEqualTo(HttpStatus.OK)
        assertThat(get("/api/onboarding").body).isEqualTo("true")
    }
}
