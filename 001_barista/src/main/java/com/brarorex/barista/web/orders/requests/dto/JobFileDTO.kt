/*
 * References a job file by id, with optional page metadata defaulting to null.
 */
package com.brarorex.barista.web.orders.requests.dto

data class JobFileDTO(val id: Long, val pageMetadata: PageMetadataDTO? = null)
