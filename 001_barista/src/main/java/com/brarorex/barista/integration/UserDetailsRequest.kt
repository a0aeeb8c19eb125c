/*
 * Id of the print-management server user whose details are requested.
 */
package com.brarorex.barista.integration

data class UserDetailsRequest(val userId: Long)
