/*
 * Keyword and maximum number of results of a user search on the print-management server.
 */
package com.brarorex.barista.integration

data class UsersRequest(val keyword: String, val limit: Int)
