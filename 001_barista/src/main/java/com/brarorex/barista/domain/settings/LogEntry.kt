package com.brarorex.barista.domain.settings

/**
 * Represent a log entry in the application.
 */
data class LogEntry(
  val filename: String,
  val error: String?
)
