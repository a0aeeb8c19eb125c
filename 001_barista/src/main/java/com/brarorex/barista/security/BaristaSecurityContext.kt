/*
 * Gives services the principal of the current request's authentication.
 */
package com.brarorex.barista.security

import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Component

@Component
class BaristaSecurityContext {

    fun user(): BaristaPrincipal = SecurityContextHolder.getContext().authentication?.principal as BaristaPrincipal

    // the local User id, not the id on the print-management server
    fun userId(): Long = user().id
}
