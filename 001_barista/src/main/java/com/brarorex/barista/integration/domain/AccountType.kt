/*
 * Kind of a print-management server account that an order is charged to.
 */
package com.brarorex.barista.integration.domain

enum class AccountType { PERSONAL, SHARED }
