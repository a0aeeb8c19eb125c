/*
 * Runs a license check on a schedule, only under the production profile. It fetches the current
 * license from PapercutService and passes it straight to SandboxUnlicensedRoomsService.
 */
package com.brarorex.barista.integration

import com.brarorex.barista.domain.room.SandboxUnlicensedRoomsService
import mu.KotlinLogging
import org.springframework.context.annotation.Profile
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service

private const val EVERY_DAY_AT_ONE_AM = "0 0 1 * * *"

@Service
@Profile("production")
class PeriodicalLicenseCheckTask(
  private val papercutService: PapercutService,
  private val sandboxUnlicensedRoomsService: SandboxUnlicensedRoomsService
) {

  private val log = KotlinLogging.logger {}

  /**
   * The periodicalLicenseCheckTask.cron property can override the cron; the default fires daily at
   * 01:00:00.
   */
  @Scheduled(cron = "\${periodicalLicenseCheckTask.cron:$EVERY_DAY_AT_ONE_AM}")
  private fun run() {
    log.info { "Running periodical license check." }
    sandboxUnlicensedRoomsService(papercutService.license())
  }
}
