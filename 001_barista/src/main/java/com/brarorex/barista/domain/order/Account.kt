/*
 * Stores a payment account as three columns embedded in its owning entity and builds one from an
 * incoming request DTO, rejecting shared accounts that have no usable name.
 */
package com.brarorex.barista.domain.order

import com.brarorex.barista.integration.domain.AccountType
import com.brarorex.barista.web.orders.requests.dto.AccountDTO
import jakarta.persistence.Column
import jakarta.persistence.EnumType
import jakarta.persistence.Embeddable
import jakarta.persistence.Enumerated

@Embeddable
data class Account(
    @Column(name = "payment_account_external_id")
    var externalId: Long,
    @Column(name = "payment_account_type")
    @Enumerated(EnumType.STRING)
    var type: AccountType,
    @Column(name = "payment_account_name")
    var name: String?
)

// Shared accounts are only accepted with a non-blank name.
fun Account(dto: AccountDTO?): Account? =
    dto?.let {
        if (it.type == AccountType.SHARED && it.name.isNullOrBlank()) {
            throw InvalidOrderException("Account name must not be blank for shared account type.")
        }
        /**
         * Non-shared types keep whatever name arrives, including null; a null DTO skips this block
         * entirely and yields a null account instead of an error.
         */
        Account(it.id, it.type, it.name)
    }
