/*
 * Collects print room requests given as varargs into a list, which toString prints for logging.
 */
package com.brarorex.barista.integration

import com.google.common.base.MoreObjects

class RegisterPrintRoomsRequest(
  vararg printRooms: PrintRoomRequest
) {
  val printRoomList: List<PrintRoomRequest> = listOf(*printRooms)

  override fun toString(): String = MoreObjects.toStringHelper(this)
    .add("printRoomList", printRoomList).toString()
}
