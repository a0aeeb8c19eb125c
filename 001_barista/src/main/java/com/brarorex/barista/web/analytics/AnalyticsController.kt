/*
 * Exposes a read-only JSON endpoint reporting whether analytics are enabled. Each GET asks
 * PapercutService afresh and wraps the boolean in AnalyticsResource, so nothing is cached here.
 */
package com.brarorex.barista.web.analytics

import com.brarorex.barista.integration.PapercutService
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/analytics"], produces = [MediaType.APPLICATION_JSON_VALUE])
class AnalyticsController(private val papercutService: PapercutService) {

    @GetMapping
    fun analytics() = AnalyticsResource(papercutService.analyticsEnabled())
}
