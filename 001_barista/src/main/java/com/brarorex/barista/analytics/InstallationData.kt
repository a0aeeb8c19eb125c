/*
 * Request body that InstallationDataUploader posts for one organization.
 */
package com.brarorex.barista.analytics

data class InstallationData(
    val organizationId: String,
    val papercutVersion: String,
    val jobTicketingVersion: String
)
