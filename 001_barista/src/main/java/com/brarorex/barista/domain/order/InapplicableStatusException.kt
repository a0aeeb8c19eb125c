/*
 * Unchecked exception carrying a caller-supplied message about an inapplicable status.
 */
package com.brarorex.barista.domain.order

class InapplicableStatusException(message: String) : RuntimeException(message)
