/*
 * Per-product switches: file upload is on and physical copy is off by default. Definitions written
 * before these switches existed carry only allowPhysicalDocument, which orderAttachments turns
 * into physicalCopyEnabled.
 */
package com.brarorex.barista.domain.product

data class OrderAttachments(
    val fileUploadEnabled: Boolean = true,
    val physicalCopyEnabled: Boolean = false
)

/**
 * Given attachments win over the legacy flag; without them, the flag (false when absent) sets
 * physicalCopyEnabled and file upload stays on.
 */
fun orderAttachments(orderAttachments: OrderAttachments?, allowPhysicalDocument: Boolean?): OrderAttachments =
    orderAttachments ?: OrderAttachments(physicalCopyEnabled = allowPhysicalDocument ?: false)
