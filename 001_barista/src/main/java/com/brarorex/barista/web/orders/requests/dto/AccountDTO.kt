/*
 * Carries an account's id and type; @JvmOverloads lets Java callers omit the nullable name.
 */
package com.brarorex.barista.web.orders.requests.dto

import com.brarorex.barista.integration.domain.AccountType

data class AccountDTO @JvmOverloads constructor(
    val id: Long,
    val type: AccountType,
    val name: String? = null,
)
