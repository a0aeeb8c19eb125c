/*
 * Loads an order by id for a principal, throwing OrderNotFound when it is absent and
 * UnauthorizedAccess unless the principal owns the order or holds the OPERATOR role.
 */
package com.brarorex.barista.domain.order

import com.brarorex.barista.security.BaristaPrincipal
import org.springframework.stereotype.Service

@Service
class OrderService(private val repository: OrderRepository) {
    class UnauthorizedAccess : RuntimeException()
    class OrderNotFound : RuntimeException()

    operator fun invoke(
        principal: BaristaPrincipal,
        id: Long
    ): Order =
        repository.findById(id)
            .orElseThrow { OrderNotFound() }
            .apply {
                // Ownership is checked by comparing ids.
                if (user.id != principal.id && !principal.isInRole("OPERATOR")) {
                    throw UnauthorizedAccess()
                }
            }
}
