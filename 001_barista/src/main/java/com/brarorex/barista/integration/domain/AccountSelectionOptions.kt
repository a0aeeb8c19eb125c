/*
 * Which accounts a user may choose from when an order is charged, with the user's personal
 * account and a default shared account when there are any.
 */
package com.brarorex.barista.integration.domain

data class AccountSelectionOptions(
  val sharedAccountSelectionAllowed: Boolean,
  val personalAccountAllowed: Boolean,
  val sharedAccountPinAllowed: Boolean,
  val personalAccount: PersonalAccount?,
  val defaultSharedAccount: SharedAccount?
)
