/*
 * A stored job file paired with the name it is downloaded under.
 */
package com.brarorex.barista.domain.jobfile

import java.io.File

data class DownloadableFile(val file: File, val name: String)
