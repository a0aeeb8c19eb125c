/*
 * Error reason codes whose names become the reason string of a GrumpyResponse, where UNSPECIFIED
 * is also the default.
 */
package com.brarorex.barista.web

enum class GrumpyReason {
  UNSPECIFIED,

  SANDBOX_ORDERS_LIMIT_REACHED,

  PUBLISHED_ROOMS_LIMIT_REACHED,

  ROOM_ALREADY_PUBLISHED,

  FILE_UPLOAD_EMPTY,

  FILE_UPLOAD_NAME_TOO_LONG,

  FILE_UPLOAD_TYPE_BLACKLISTED,

  ORDER_ALREADY_CHARGED,

  PRODUCT_PARSING_ERROR,

  MINI_ROOM_PRODUCTS_LIMIT_EXCEEDED,

  MINI_ROOM_WORKFLOW_LIMIT_EXCEEDED;
}
