/*
 * Exposes GET /api/license, which returns as JSON the License obtained from PapercutService. The
 * controller adds no caching or transformation, so every request calls the service.
 */
package com.brarorex.barista.web.license

import com.brarorex.barista.integration.PapercutService
import com.brarorex.barista.integration.domain.License
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(path = ["/api/license"], produces = [MediaType.APPLICATION_JSON_VALUE])
class LicenseController(
  private val papercutService: PapercutService
) {
  @GetMapping
  operator fun invoke(): License =
    papercutService.license()
}
