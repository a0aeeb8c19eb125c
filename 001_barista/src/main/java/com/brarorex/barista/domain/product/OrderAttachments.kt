/*
 * Per-product switches: file upload is on and physical copy is off by default.
 */
package com.brarorex.barista.domain.product

data class OrderAttachments(
    val fileUploadEnabled: Boolean = true,
    val physicalCopyEnabled: Boolean = false
)
