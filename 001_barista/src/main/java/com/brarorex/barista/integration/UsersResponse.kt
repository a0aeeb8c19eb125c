/*
 * Users found by a search; the server answers with a bare JSON array, read through the delegating
 * creator.
 */
package com.brarorex.barista.integration

import com.fasterxml.jackson.annotation.JsonCreator

data class UsersResponse @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
    val users: List<PapercutUser>
)
