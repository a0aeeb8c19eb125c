/*
 * Turns a raw license into flat fields and works out the room, FabLab and mini-room counts from
 * its optional extras.
 */
package com.brarorex.barista.integration.domain

import com.google.common.base.MoreObjects

class License(license: LicenseRaw) {

  val expiryDate = license.expiryDate
  val valid = license.licensed
  val trial = license.trialLicense
  val unrestrictedExtras = license.unrestrictedExtras ?: false
  val rooms = computeLicensedRooms(license.extras?.extraJobTicketingRooms)
  val fabLabs = computeLicensedRooms(license.extras?.extraJobTicketingFabLabs)
  val miniRooms = computeLicensedRooms(license.extras?.extraJobTicketingMiniRooms)

  /**
   * Reads trial and unrestrictedExtras during construction, so those fields must stay declared
   * above rooms. A trial gives 0. Unrestricted extras with no count give 2. Otherwise a missing
   * count gives 0, and a count of 4 stays 4.
   */
  private fun computeLicensedRooms(rooms: Int?): Int = if (trial) {
    TRIAL_LICENSE_ROOMS_LIMIT // Trial
  } else if (unrestrictedExtras) {
    rooms ?: NFR_LICENSE_ROOMS_LIMIT // NFR
  } else {
    rooms ?: 0
  }

  override fun toString(): String {
    return MoreObjects.toStringHelper(this)
      .add("expiryDate", expiryDate)
      .add("valid", valid)
      .add("trial", trial)
      .add("unrestrictedExtras", unrestrictedExtras)
      .add("rooms", rooms)
      .add("fabLabs", fabLabs)
      .add("miniRooms", miniRooms)
      .toString()
  }
}
