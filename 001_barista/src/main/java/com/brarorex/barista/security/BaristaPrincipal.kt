/*
 * Extends Spring Security's User with an account id, an external id, an optional full name and an
 * optional email, and adds role checks and a display name.
 */
package com.brarorex.barista.security

import com.google.common.base.MoreObjects
import com.brarorex.barista.utils.isNotNullNorBlank
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.userdetails.User

class BaristaPrincipal(
        username: String,
        password: String,
        authorities: List<GrantedAuthority>,
        val id: Long,
        val fullName: String?,
        val externalId: Long,
        val email: String?) : User(username, password, authorities) {

    /**
     * An authority matches only when it equals ROLE_ plus the given name exactly, so
     * isInRole("ADMIN") needs the authority ROLE_ADMIN.
     */
    fun isInRole(role: String): Boolean = authorities.any { it.authority == "ROLE_${role}"}

    fun isNotInRole(role: String): Boolean = authorities.none { it.authority == "ROLE_${role}"}

    //  falls back to the username when no full name is set
    val displayName get() = if (fullName.isNotNullNorBlank()) fullName!! else username

    /**
     * Lists only these four fields and leaves out the username, password and authorities.
     */
    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("fullName", fullName)
                .add("externalId", externalId)
                .add("email", email)
                .toString()
    }
}
