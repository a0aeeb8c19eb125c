/*
 * Builds the relative path of the page-counting executable for the current operating system. Under
 * the production profile it uses a versioned application directory, and otherwise a fixed local
 * directory. The OS is detected once, at construction, using PdfAnalyzerLocator's DetectedOS
 * values.
 */
package com.brarorex.barista.domain.analysis

import com.brarorex.barista.domain.analysis.PdfAnalyzerLocator.DetectedOS.LINUX
import com.brarorex.barista.domain.analysis.PdfAnalyzerLocator.DetectedOS.MAC
import com.brarorex.barista.domain.analysis.PdfAnalyzerLocator.DetectedOS.OTHER
import com.brarorex.barista.domain.analysis.PdfAnalyzerLocator.DetectedOS.WINDOWS
import org.apache.commons.lang3.SystemUtils.IS_OS_LINUX
import org.apache.commons.lang3.SystemUtils.IS_OS_MAC
import org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS
import org.apache.commons.lang3.SystemUtils.OS_ARCH
import org.apache.commons.lang3.SystemUtils.OS_NAME
import org.apache.commons.lang3.SystemUtils.OS_VERSION
import org.springframework.core.env.Environment
import org.springframework.stereotype.Component
import java.io.File

@Component
class DocAnalyzerLocator(private val environment: Environment) {
  private val log = mu.KotlinLogging.logger {}

  /**
   * The checks run in the order Windows, Mac, Linux; any other system is logged once and becomes
   * OTHER.
   */
  private val detectedOS: PdfAnalyzerLocator.DetectedOS =
      when {
        IS_OS_WINDOWS -> {
          WINDOWS
        }
        IS_OS_MAC -> {
          MAC
        }
        IS_OS_LINUX -> {
          LINUX
        }
        else -> {
          log.warn {
            "Unsupported OS detected: $OS_NAME, $OS_ARCH, $OS_VERSION"
          }
          OTHER
        }
      }

  private val nonProductionExecLocation = "bin/pdfanalyzer"

  /**
   * OTHER has no entry here, which is what makes invoke throw UnsupportedOS on such hosts.
   */
  private val execs =
      mapOf(
          WINDOWS to "pagecounter.exe",
          MAC to "pagecounter-mac",
          LINUX to "pagecounter-linux"
      )

  /**
   * This method is not declared operator, so callers must call invoke() by name. The .version file
   * is read again on every call, relative to the working directory; for example, ' 2.3.1 ' on
   * Linux gives app/v2.3.1/pagecounter-linux.
   */
  fun invoke(): String {
    val exec = execs[detectedOS] ?: throw UnsupportedOS()

    val execLocation =
        if (environment.acceptsProfiles("production"))
            "app/v${File(".version").readLines()[0].trim()}"
        else nonProductionExecLocation

    return "$execLocation/$exec"
  }

  enum class DetectedOS {
    WINDOWS,
    MAC,
    LINUX,
    OTHER
  }

  class UnsupportedOS : RuntimeException()
}
