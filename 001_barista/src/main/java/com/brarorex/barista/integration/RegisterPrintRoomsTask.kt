/*
 * Sends a registration request at a fixed rate, only under the production profile. The request
 * holds a single print room entry and goes to PapercutService.
 */
package com.brarorex.barista.integration

import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Profile
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service

@Service
@Profile("production")
class RegisterPrintRoomsTask(
  @Value("\${server.servlet.context-path:/}") private val contextPath: String,
  private val papercutService: PapercutService
) {

  /**
   * The default period is 180000 ms, three minutes; the property
   * printRoomRegistration.fixedRatePeriod can change it.
   */
  @Scheduled(fixedRateString = "\${printRoomRegistration.fixedRatePeriod:180000}")
  @Throws(PapercutServiceFailureException::class)
  private fun run() {
    // The URL is the servlet context path followed by /customer.
    val printRooms = PrintRoomRequest("Print Rooms / FabLabs", "${contextPath.trimEnd('/')}/customer", "PrintRoom")
    val printRoomRequest = RegisterPrintRoomsRequest(printRooms)

    papercutService.registerPrintRooms(printRoomRequest)
  }
}
