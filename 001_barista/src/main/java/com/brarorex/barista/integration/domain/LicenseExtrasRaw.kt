/*
 * Extra rooms, FabLabs and mini rooms a licence allows; a missing count is null.
 */
package com.brarorex.barista.integration.domain

data class LicenseExtrasRaw(
  val extraJobTicketingRooms: Int?,
  val extraJobTicketingFabLabs: Int?,
  val extraJobTicketingMiniRooms: Int?
)
