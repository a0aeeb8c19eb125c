/*
 * Signals a DeliveryOption whose fields break its construction rules.
 */
package com.brarorex.barista.domain.deliveryoption

class InvalidDeliveryOptionException(message: String) : Exception(message)
