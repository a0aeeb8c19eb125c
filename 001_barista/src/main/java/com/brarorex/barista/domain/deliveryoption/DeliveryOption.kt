/*
 * Holds one delivery choice for a room and checks its fields as soon as it is constructed, so an
 * instance with a blank name or description, or an unacceptable details label, never exists, even
 * when the importer builds it from JSON.
 */
package com.brarorex.barista.domain.deliveryoption

import com.brarorex.barista.utils.isNotNullAndBlank
import java.math.BigDecimal

data class DeliveryOption(
    val name: String,
    val description: String,
    val detailsLabel: String?,
    val cost: BigDecimal = BigDecimal.ZERO,
) {
    init {
        validate()
    }

    private fun validate() {
        if (name.isBlank()) {
            throw InvalidDeliveryOptionException("name must not be blank")
        }
        if (description.isBlank()) {
            throw InvalidDeliveryOptionException("description must not be blank")
        }
        // A null label is allowed; a label that is present but blank is rejected.
        if (detailsLabel.isNotNullAndBlank()) {
            throw InvalidDeliveryOptionException("detailsLabel must be NULL or not blank")
        }
        // Lengths up to 255 pass; a label of 256 characters or more throws.
        if (detailsLabel != null && detailsLabel.length > 255) {
            throw InvalidDeliveryOptionException("detailsLabel length should be less than 256 characters.")
        }
    }
}
