/*
 * Organisation a print-management server user belongs to.
 */
package com.brarorex.barista.integration

data class OrganizationInfo(val orgId: String?, val orgName: String?)
