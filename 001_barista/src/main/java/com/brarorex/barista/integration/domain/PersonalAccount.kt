/*
 * The user's own account on the print-management server.
 */
package com.brarorex.barista.integration.domain

data class PersonalAccount(override val id: Long, override val name: String?) : Account() {
  override val type get() = AccountType.PERSONAL
}
