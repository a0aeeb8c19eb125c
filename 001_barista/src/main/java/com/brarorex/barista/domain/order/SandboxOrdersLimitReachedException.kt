/*
 * Checked exception without a message, thrown when a sandbox room already holds its maximum
 * number of orders.
 */
package com.brarorex.barista.domain.order

class SandboxOrdersLimitReachedException : Exception()
