/*
 * Carries a stored file's store-relative id, its original file name and its byte size.
 */
package com.brarorex.barista.domain.jobfile

data class JobFileMetadata(
    val storeId: String,
    val fileName: String,
    val size: Long
)
