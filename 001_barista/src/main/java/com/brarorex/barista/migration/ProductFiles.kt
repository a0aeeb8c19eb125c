/*
 * Bundles a room with one product's definition and description files.
 */
package com.brarorex.barista.migration

import java.io.File

internal data class ProductFiles(
        val room: Room,
        val definition: File,
        val description: File
)
