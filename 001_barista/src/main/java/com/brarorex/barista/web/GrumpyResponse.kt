package com.brarorex.barista.web

/*
 * Yeah, Grumpy! Kotlin data classes are literally POJOs. So, no boilerplate at all, yay!
 * No {@code Lombok} needed :)
 */
data class GrumpyResponse(
  val reason: String = "UNSPECIFIED",
  val message: String? = null
)
