/*
 * Name, URL and type of one print room to register.
 */
package com.brarorex.barista.integration

data class PrintRoomRequest(val name: String, val url: String, val type: String)
