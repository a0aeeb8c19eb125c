/*
 * Runs the external page-counting executable on a PDF and turns its JSON output into a
 * PageAnalysis of colour and non-colour pages. The executable path comes from PdfAnalyzerLocator
 * on each call, and the quick-analysis setting adds a -c argument. Both output streams are drained
 * in the background while the call waits for the process to end. Timeouts, non-zero exit codes and
 * unreadable output all become ERROR, and a started process is killed before returning.
 */
package com.brarorex.barista.domain.analysis

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.brarorex.barista.configuration.settings.ApplicationSettings
import com.brarorex.barista.domain.jobfile.PageAnalysis
import com.brarorex.barista.domain.jobfile.PageAnalysis.Status.ERROR
import com.brarorex.barista.domain.jobfile.PageAnalysis.Status.SUCCESS
import org.springframework.stereotype.Component
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.MINUTES

@Component
class PdfAnalyzer(
    private val locator: PdfAnalyzerLocator,
    settings: ApplicationSettings
) {
  private val log = mu.KotlinLogging.logger {}

  private val resultReader = ObjectMapper().registerKotlinModule().readerFor(Result::class.java)

  private val pdfQuickPageAnalysis = settings.pdfQuickPageAnalysis

  operator fun invoke(file: File): PageAnalysis {
    val command =
        if (pdfQuickPageAnalysis) {
          listOf(locator(), "-c", file.absolutePath)
        } else {
          listOf(locator(), file.absolutePath)
        }

    val processBuilder = ProcessBuilder(command)

    log.debug { "`${file.name}`: running PDF analysis." }

    // Locating and starting the process sit outside the try, so an UnsupportedOS or an IOException
    // from start propagates to the caller instead of becoming ERROR.
    val process = processBuilder.start()

    log.debug { "`${file.name}`: PDF analysis step 2." }

    return try {
      // Reading both pipes on separate threads keeps the child process from blocking on a full
      // output buffer while waitFor is pending.
      val stderrFuture = CompletableFuture.supplyAsync { process.errorStream.reader().readText() }

      log.debug { "`${file.name}`: PDF analysis step 3." }

      val stdoutFuture = CompletableFuture.supplyAsync { process.inputStream.reader().readText() }

      log.debug { "`${file.name}`: PDF analysis step 4." }

      // Blocks for up to 60 minutes; on timeout the futures are left unread and the finally block
      // kills the process.
      val success = process.waitFor(60, MINUTES)

      if (!success) {
        log.warn { "`${file.name}`: PDF analysis timeout exceeded." }

        PageAnalysis(ERROR)
      } else {
        val exitCode = process.exitValue()
        val stdout = stdoutFuture.get()
        val stderr = stderrFuture.get()

        if (exitCode == 0) {
          log.debug { "`${file.name}`: PDF analysis inside loop 1." }

          val result = resultReader.readValue<Result>(stdout)

          log.debug { "`${file.name}`: PDF analysis complete. Result: $result" }

          // The tool reports total and colour pages, and the third argument is their difference;
          // for example, totalPages 10 and colorPages 3 give (SUCCESS, 3, 7).
          PageAnalysis(SUCCESS, result.colorPages, result.totalPages - result.colorPages)
        } else {
          log.debug { "`${file.name}`: PDF analysis failed. Code: $exitCode, error message: $stderr"
          }

          PageAnalysis(ERROR)
        }
      }
    } catch (fileProcessException: Throwable) {
      log.error(fileProcessException) {
        "Error analyzing PDF. Details: ${fileProcessException.message ?: "n/a"}"
      }

      PageAnalysis(ERROR)
    } finally {
      // Runs on every path after start, including success, so no child process outlives the call.
      process.destroyForcibly()
    }
  }

  /**
   * Shape of the JSON the executable prints on success; duration is only logged along with the
   * result.
   */
  data class Result(val totalPages: Int, val colorPages: Int, val duration: Double)
}
