/*
 * Wraps the Papercut server's internal HTTP API in a Spring service that returns typed responses
 * or throws domain exceptions. The RestTemplate is built once at construction, and each public
 * method sends one request through it. Most requests carry an Authorization header built by
 * authorized(), but serverInfo sends none. Failures take two routes: HTTP status errors go to
 * handleUnexpectedHttpStatusCode, and other client errors go to handleRestClientError. Both log
 * and throw PapercutServiceFailureException, and some methods first turn a 404 or 400 into a
 * domain result.
 */
package com.brarorex.barista.integration

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.brarorex.barista.configuration.settings.ApplicationSettings
import com.brarorex.barista.integration.domain.EmailSettings
import com.brarorex.barista.integration.domain.License
import com.brarorex.barista.integration.domain.LicenseRaw
import com.brarorex.barista.integration.domain.PapercutErrors
import com.brarorex.barista.integration.domain.SharedAccount
import java.time.Duration
import mu.KotlinLogging
import org.springframework.boot.restclient.RestTemplateBuilder
import org.springframework.cache.annotation.CacheConfig
import org.springframework.cache.annotation.Cacheable
import org.springframework.core.ParameterizedTypeReference
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.stereotype.Service
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.client.HttpStatusCodeException
import org.springframework.web.client.RestClientException
import org.springframework.web.client.RestTemplate

/**
 * Provides access to the Papercut API.
 */
@Service
@CacheConfig(cacheNames = ["serverInfo"])
class PapercutService(
    applicationSettings: ApplicationSettings,
    restTemplateBuilder: RestTemplateBuilder,
    private val secretProvider: PapercutSecretProvider
) {

    private val log = KotlinLogging.logger {}

    /**
     * Assigned once in init and shared by every request method, so all paths below are relative to
     * the configured API URL.
     */
    private val restTemplate: RestTemplate

    init {
        // The base URI lets each method pass only a path such as "/api/internal/license". The read
        // timeout is given in milliseconds, so an apiTimeout of 5000 makes a read wait at most 5
        // seconds.
        restTemplate = restTemplateBuilder
            .baseUri(applicationSettings.papercut.apiUrl)
            .readTimeout(Duration.ofMillis(applicationSettings.papercut.apiTimeout))
            .build()
    }

    /**
     * Retrieves Papercut NG licensing information.
     */
    fun license(): License {
        try {
            log.debug { "Sending GET '/api/internal/license'" }
            // authorized<Any>() with no argument builds a headers-only entity, so the GET has no
            // body but still carries the secret and JSON content type.
            val entity = restTemplate.exchange(
                "/api/internal/license",
                HttpMethod.GET,
                authorized<Any>(),
                object : ParameterizedTypeReference<LicenseRaw>() {}
            )
            val response = entity.body
            log.debug { "Received response to GET '/api/internal/license': $response" }
            // A 2xx response with no body makes the !! throw a NullPointerException. That is not a
            // RestClientException, so neither catch below handles it and it reaches the caller
            // unwrapped.
            return License(response!!)
        } catch (e: HttpStatusCodeException) {
            // HttpStatusCodeException is a subclass of RestClientException, so it must be caught
            // first. Both handlers return Nothing, which lets each catch branch stand in for the
            // License result.
            handleUnexpectedHttpStatusCode(e)
        } catch (e: RestClientException) {
            handleRestClientError(e)
        }
    }

    /**
     * Retrieves Papercut NG server details.
     */
    @Cacheable("serverInfo")
    fun serverInfo(): ServerInfoResponse {
        // The result is cached under "serverInfo" with no key arguments, so one entry serves all
        // callers. A thrown exception is not cached, so the next call tries again.
        try {
            log.debug { "Sending GET '/api/internal/server-info'" }
            // Sent without authorized(), so this request carries no Authorization header, unlike
            // the other calls in this class.
            val response =
                restTemplate.getForObject("/api/internal/server-info", ServerInfoResponse::class.java)
            log.debug { "Received response to GET '/api/internal/server-info': $response" }
            return response!!
        } catch (e: HttpStatusCodeException) {
            handleUnexpectedHttpStatusCode(e)
        } catch (e: RestClientException) {
            handleRestClientError(e)
        }
    }

    /**
     * Checks if Papercut has analytics enabled.
     */
    fun analyticsEnabled(): Boolean = serverInfo().shareUsageData

    /**
     * Retrieves details of a Papercut NG user.
     *
     * @param request request parameters containing the user's ID.
     * @return the user details or null. Wrapped in UserDetailsResponse.
     */
    fun userDetails(request: UserDetailsRequest): UserDetailsResponse? {
        try {
            log.debug { "Sending GET '/api/internal/users/{userId}' with $request" }
            val entity = restTemplate.exchange(
                "/api/internal/users/{userId}",
                HttpMethod.GET,
                authorized<Any>(),
                object : ParameterizedTypeReference<UserDetailsResponse>() {},
                *arrayOf(request.userId)
            )
            val response = entity.body
            log.debug { "Received response to GET '/api/internal/users/{userId}' with $request: $response" }
            return response
        } catch (e: HttpStatusCodeException) {
            // Only a 404 becomes UserNotFoundException. Every other error status is logged with
            // its body and wrapped as a service failure.
            if (e.statusCode == HttpStatus.NOT_FOUND) {
                throw UserNotFoundException()
            } else {
                handleUnexpectedHttpStatusCode(e)
            }
        } catch (e: RestClientException) {
            handleRestClientError(e)
        }
    }

    /**
     * Searches Papercut NG users by a keyword.
     *
     * @param request request parameters containing the keyword and limit of the results.
     * @return the found users or null. Wrapped in UsersResponse.
     */
    fun users(request: UsersRequest): UsersResponse? {
        try {
            log.debug { "Sending GET '/api/internal/users?search-term={userId}&results={results}' with $request" }
            val entity = restTemplate.exchange(
                "/api/internal/users?search-term={userId}&results={results}",
                HttpMethod.GET,
                authorized<Any>(),
                object : ParameterizedTypeReference<UsersResponse>() {},
                *arrayOf<Any>(request.keyword, request.limit)
            )
            val response = entity.body
            log.debug { "Received response to GET '/api/internal/users?search-term={userId}&results={results}' with $request: $response" }
            return response
        } catch (e: HttpStatusCodeException) {
            handleUnexpectedHttpStatusCode(e)
        } catch (e: RestClientException) {
            handleRestClientError(e)
        }
    }

    /**
     * Registers printing charge in Papercut Server based on a print job cost.
     *
     * @param request: Papercut charge information.
     * @return the result of the charge request. Wrapped in PapercutChargeResponse; on a bad request it
     * carries the first Papercut error.
     */
    fun charge(request: PapercutChargeRequest): PapercutChargeResponse? {
        try {
            val url = "/api/internal/account-charges"
            log.debug { "Sending POST '$url' with $request" }
            val entity = restTemplate.exchange(
                url,
                HttpMethod.POST,
                authorized(request),
                object : ParameterizedTypeReference<PapercutChargeResponse>() {}
            )
            val response = entity.body
            log.debug { "Received response to POST '$url' with $request: $response" }
            return response
        } catch (e: HttpStatusCodeException) {
            // A 400 response may carry Papercut's own error list. It is turned into a rejected
            // PapercutChargeResponse instead of an exception, so callers can show the reason.
            if (e.statusCode == HttpStatus.BAD_REQUEST) {
                // Try to read Papercut error details:
                try {
                    // A new mapper with the Kotlin module is created on each 400, so the Kotlin
                    // domain classes can be built from the raw body.
                    val objectMapper = ObjectMapper().registerKotlinModule()
                    // Only the first entry of the errors list is kept. An empty list makes
                    // errors[0] throw, and the catch below handles that.
                    return PapercutChargeResponse(
                        false, null, objectMapper.readValue<PapercutErrors>(
                            e.responseBodyAsString
                        ).errors[0]
                    )
                } catch (e1: Exception) {
                    // Reached when the body cannot be parsed or holds no errors. The original 400
                    // is then logged and rethrown as a service failure, not the parsing error.
                    handleUnexpectedHttpStatusCode(e)
                }
            }
            // Only non-400 statuses get here, because every 400 path above either returns or
            // throws.
            handleUnexpectedHttpStatusCode(e)
        } catch (e: RestClientException) {
            handleRestClientError(e)
        }
    }

    /**
     * Posts the print-room registration and returns nothing on success. The Void type reference
     * discards any response body, so only the status matters, and any failure is thrown as
     * PapercutServiceFailureException.
     */
    fun registerPrintRooms(request: RegisterPrintRoomsRequest) {
        try {
            val url = "/api/internal/jarrah/print-rooms"
            log.debug { "Sending POST '$url' with $request" }
            restTemplate.exchange(
                url,
                HttpMethod.POST,
                authorized(request),
                object : ParameterizedTypeReference<Void>() {}
            )
            log.debug { "POST '$url' with $request completed successfully." }
        } catch (e: HttpStatusCodeException) {
            handleUnexpectedHttpStatusCode(e)
        } catch (e: RestClientException) {
            handleRestClientError(e)
        }
    }

    /**
     * Retrieves the account selection options available to the user.
     *
     * @param userId: The user ID determines the list of available options.
     * @return the options or null. Wrapped in AccountSelectionOptionsResponse.
     */
    fun accountSelectionOptions(userId: Long): AccountSelectionOptionsResponse? {
        try {
            log.debug { "Sending GET '/api/internal/users/{id}/account-selection-options' with [userId=$userId]" }
            val entity = restTemplate.exchange(
                "/api/internal/users/{id}/account-selection-options",
                HttpMethod.GET,
                authorized<Any>(),
                object : ParameterizedTypeReference<AccountSelectionOptionsResponse>() {},
                *arrayOf(userId)
            )
            val response = entity.body
            log.debug { "Received response to GET '/api/internal/users/{id}/account-selection-options' with [userId=$userId]: $response" }
            return response
        } catch (e: HttpClientErrorException) {
            if (e.statusCode == HttpStatus.NOT_FOUND) {
                // A 404 on this user-scoped path is read as the user not existing, so callers get
                // the same exception as from userDetails.
                throw UserNotFoundException()
            } else {
                handleUnexpectedHttpStatusCode(e)
            }
        } catch (e: RestClientException) {
            handleRestClientError(e)
        }
    }

    /**
     * Retrieves details of all available shared accounts for the user.
     *
     * @param userId: The user ID determines the list of available accounts.
     * @param searchTerm: Keyword that filters the list of accounts.
     * @param limit: The limit of accounts fetched.
     * @return a List<SharedAccount> or null.
     */
    fun sharedAccounts(userId: Long, searchTerm: String?, limit: Int?): List<SharedAccount>? {
        try {
            log.debug { "Sending GET '/api/internal/users/{id}/shared-accounts?search-term={searchTerm}&limit={limit}' with [userId=$userId, search-term='$searchTerm', limit=$limit]" }
            val response = restTemplate.exchange(
                "/api/internal/users/{id}/shared-accounts?search-term={searchTerm}&limit={limit}",
                HttpMethod.GET,
                authorized<Any>(),
                object : ParameterizedTypeReference<List<SharedAccount>>() {},
                *arrayOf<Any?>(userId, searchTerm, limit)
            )
            val sharedAccounts = response.body
            log.debug { "Received response to GET '/api/internal/users/{id}/shared-accounts?search-term={searchTerm}&limit={limit}' with [userId=$userId, search-term='$searchTerm', limit=$limit]: $sharedAccounts" }
            return sharedAccounts
        } catch (e: HttpClientErrorException) {
            if (e.statusCode == HttpStatus.NOT_FOUND) {
                // A 404 here means the user is unknown, not that no accounts matched. An empty
                // match still comes back as a 2xx with a list body.
                throw UserNotFoundException()
            } else {
                handleUnexpectedHttpStatusCode(e)
            }
        } catch (e: RestClientException) {
            handleRestClientError(e)
        }
    }

    /**
     * Retrieves details of a specified shared account available for the user.
     *
     * @param userId: The user ID
     * @param pin: The shared account PIN.
     * @return a SharedAccount or null.
     */
    fun sharedAccount(userId: Long, pin: String): SharedAccount? {
        try {
            log.debug { "Sending GET '/api/internal/users/{id}/shared-accounts/{pin}' with [userId=$userId, pin='$pin']" }
            val entity = restTemplate.exchange(
                "/api/internal/users/{id}/shared-accounts/{pin}",
                HttpMethod.GET,
                authorized<Any>(),
                object : ParameterizedTypeReference<SharedAccount>() {},  // when 204 is returned, the body is nullable
                *arrayOf<Any>(userId, pin)
            )
            // The body is passed through as it is, so a 2xx with no body gives null to the caller
            // instead of an exception.
            val response = entity.body
            log.debug { "Received response to GET '/api/internal/users/{id}/shared-accounts/{pin}' with [userId=$userId, pin='$pin']: $response" }
            return response
        } catch (e: HttpStatusCodeException) {
            if (e.statusCode == HttpStatus.NOT_FOUND) {
                // Unlike the other user-scoped calls, a 404 here means the PIN-identified shared
                // account was not found, so a distinct exception is thrown.
                throw SharedAccountNotFoundException()
            } else {
                handleUnexpectedHttpStatusCode(e)
            }
        } catch (e: RestClientException) {
            handleRestClientError(e)
        }
    }

    /**
     * Retrieves email settings from the Papercut Server.
     *
     * @return EmailSettings or null.
     */
    fun emailSettings(): EmailSettings? {
        try {
            log.debug { "Sending GET '/api/internal/email-notifications-settings'" }
            val entity = restTemplate.exchange(
                "/api/internal/email-notifications-settings",
                HttpMethod.GET,
                authorized<Any>(),
                object : ParameterizedTypeReference<EmailSettings>() {}
            )
            val response = entity.body
            log.debug { "Received response to GET '/api/internal/email-notifications-settings': $response" }
            // Null when the server answers 2xx without a body. Callers must handle that case
            // because the return type is nullable.
            return response
        } catch (e: HttpStatusCodeException) {
            handleUnexpectedHttpStatusCode(e)
        } catch (e: RestClientException) {
            handleRestClientError(e)
        }
    }

    /**
     * Called once per request, so getSecret() is read again each time and a changed secret takes
     * effect on the next call. The JSON content type is set even on bodiless GETs.
     */
    private fun <T : Any> authorized(request: T? = null): HttpEntity<T> {
        val headers = HttpHeaders().apply {
            set("Authorization", secretProvider.getSecret())
            contentType = MediaType.APPLICATION_JSON
        }
        // A null request gives a headers-only entity, and a non-null one is sent as the JSON body
        // under the same headers.
        return request?.let { HttpEntity(it, headers) } ?: HttpEntity(headers)
    }

    /**
     * Returns Nothing, so callers can use it as the last expression of a catch in a method with
     * any return type. The cause is kept inside the thrown exception.
     */
    private fun handleRestClientError(e: RestClientException): Nothing {
        log.warn("Unexpected error.", e)
        throw PapercutServiceFailureException(e)
    }

    private fun handleUnexpectedHttpStatusCode(e: HttpStatusCodeException): Nothing {
        // The lazy log block reads the response body only when warn logging is on, and it records
        // the status and body before wrapping the exception.
        log.warn {
            "Unexpected HTTP response: code = ${e.statusCode}, response body = ${
                e.responseBodyAsString
            }"
        }
        throw PapercutServiceFailureException(e)
    }
}
