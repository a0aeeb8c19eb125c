/*
 * Builds a Binding from an optional DTO: null gives null, otherwise the name and each
 * sub-attribute are validated.
 */
package com.brarorex.barista.domain.order.attributes

import com.brarorex.barista.domain.order.InvalidOrderException
import com.brarorex.barista.web.orders.requests.dto.BindingDTO

fun Binding(dto: BindingDTO?) =
        dto?.also {
            // A blank name throws InvalidOrderException from the message lambda.
            require(it.name.isNotBlank()) {
                throw InvalidOrderException("Binding name must not be blank.")
            }
        }?.let {
            // Missing subAttributes give an empty set; each entry passes through
            // BindingAttribute's validating constructor.
            Binding(
                    name = it.name,
                    attributes = it.subAttributes?.asSequence()
                            ?.map(::BindingAttribute)
                            ?.toMutableSet()
                            ?: mutableSetOf()
            )
        }
