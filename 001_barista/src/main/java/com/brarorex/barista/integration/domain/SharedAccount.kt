/*
 * A shared (department, project or PIN) account on the print-management server.
 */
package com.brarorex.barista.integration.domain

data class SharedAccount(
  override val id: Long,
  override val name: String?,
  val description: String?
) : Account() {
  override val type get() = AccountType.SHARED
}
