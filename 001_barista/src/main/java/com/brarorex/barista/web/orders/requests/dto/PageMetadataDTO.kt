/*
 * Counts a file's color and grayscale pages as two separate required integers.
 */
package com.brarorex.barista.web.orders.requests.dto

data class PageMetadataDTO(
    val colorPages: Int,
    val grayscalePages: Int,
)
