/*
 * Server details of the print-management server: its version, name, organisation and install id,
 * and whether it shares usage data.
 */
package com.brarorex.barista.integration

data class ServerInfoResponse(
    val version: Version,
    val name: String?,
    val orgName: String,
    val sysInstallId: String,
    val shareUsageData: Boolean
) {
    data class Version(val major: Int, val minor: Int, val patch: Int, val build: Int, val label: String?)
}
