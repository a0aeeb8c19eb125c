/*
 * Chooses the organization id sent with uploads. It is a fixed demo marker when the demo profile
 * is active, an NFR marker for not-for-resale licenses, and otherwise the server's sysInstallId.
 * It falls back to an unknown marker when the server call fails.
 */
package com.brarorex.barista.analytics

import com.brarorex.barista.integration.PapercutService
import com.brarorex.barista.integration.PapercutServiceFailureException
import org.springframework.core.env.Environment
import org.springframework.stereotype.Service

private const val ORGANIZATION_DEMO = "*DEMO*"
private const val ORGANIZATION_NFR = "*NFR*"
private const val ORGANIZATION_UNKNOWN = "*UNKNOWN*"
private const val NFR_LICENSE_PREFIX = "NOT-FOR-RESALE"

@Service
class OrganizationInfoProvider(environment: Environment, private val papercutService: PapercutService) {
    private val demoProfileActive = environment.acceptsProfiles("demo")

    fun organizationId(): String {
        return if (demoProfileActive) {
            ORGANIZATION_DEMO
        } else try {
            papercutService.serverInfo().run {
                // An orgName such as "NOT-FOR-RESALE Lab" maps to ORGANIZATION_NFR, and the prefix
                // check is case-sensitive.
                if (orgName.startsWith(NFR_LICENSE_PREFIX)) ORGANIZATION_NFR else sysInstallId
            }
        } catch (e: PapercutServiceFailureException) {
            ORGANIZATION_UNKNOWN
        }
    }
}
