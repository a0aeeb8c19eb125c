/*
 * One error reported by the print-management server: a code such as NOT_ENOUGH_CREDIT and a text.
 */
package com.brarorex.barista.integration.domain

data class PapercutError(val code: String, val message: String?)
