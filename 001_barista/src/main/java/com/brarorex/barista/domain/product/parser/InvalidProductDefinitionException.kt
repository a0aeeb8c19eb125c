/*
 * Unchecked error for a broken product definition, built from a message or a cause.
 */
package com.brarorex.barista.domain.product.parser

class InvalidProductDefinitionException : RuntimeException {

    constructor(message: String) : super(message)

    constructor(cause: Throwable) : super(cause)
}
