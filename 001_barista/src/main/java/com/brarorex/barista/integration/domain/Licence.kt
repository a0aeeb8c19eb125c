/*
 * Fixed limits for licensed rooms, mini-room products and workflows.
 */
package com.brarorex.barista.integration.domain

const val NFR_LICENSE_ROOMS_LIMIT: Int = 2

const val TRIAL_LICENSE_ROOMS_LIMIT: Int = 0

const val MINI_ROOM_PRODUCTS_LIMIT: Int = 5

const val MINI_ROOM_WORKFLOW_LIMIT: Int = 3
