/*
 * Directory helpers.
 */
package com.brarorex.barista.utils

import java.nio.file.Path
import org.apache.commons.io.FileUtils

object DirUtils {

    // Deletes the directory with all it holds; a missing directory is left as it is.
    fun cleanup(dir: Path) = FileUtils.deleteDirectory(dir.toFile())
}
