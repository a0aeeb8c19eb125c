/*
 * Licence as the print-management server sends it; License turns it into room counts.
 */
package com.brarorex.barista.integration.domain

import java.time.Instant

data class LicenseRaw(
  val licensed: Boolean,
  val status: String?,
  val trialLicense: Boolean,
  val unrestrictedExtras: Boolean?,
  val expiryDate: Instant,
  val extras: LicenseExtrasRaw?
)
