/*
 * One user of a print-management server user search; other fields the server sends are ignored.
 */
package com.brarorex.barista.integration

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class PapercutUser(val id: Long, val username: String, val fullName: String?, val email: String?)
