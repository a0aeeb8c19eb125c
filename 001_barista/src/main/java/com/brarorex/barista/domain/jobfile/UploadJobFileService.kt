/*
 * Validates an uploaded multipart file, stores its bytes and persists a JobFile owned by the
 * authenticated user. Invoke rejects empty files, names over 255 characters and blacklisted
 * extensions before anything is stored. Any later failure is rethrown as JobFileProcessingError.
 * With cost estimation on, the stored file is read back and analysed by extension before the
 * entity is saved.
 */
package com.brarorex.barista.domain.jobfile

import com.brarorex.barista.configuration.FeatureToggles
import com.brarorex.barista.configuration.settings.ApplicationSettings
import com.brarorex.barista.domain.analysis.DocAnalyzer
import com.brarorex.barista.domain.analysis.PdfAnalyzer
import com.brarorex.barista.domain.user.UserRepository
import com.brarorex.barista.security.BaristaPrincipal
import org.apache.commons.io.FilenameUtils
import org.springframework.stereotype.Service
import org.springframework.web.multipart.MultipartFile

@Service
class UploadJobFileService(
  private val jobFileStore: JobFileStore,
  private val jobFileRepository: JobFileRepository,
  private val userRepository: UserRepository,
  private val applicationSettings: ApplicationSettings,
  private val featureToggles: FeatureToggles,
  private val pdfAnalyzer: PdfAnalyzer,
  private val docAnalyzer: DocAnalyzer
) {

  class JobFileIsEmpty : RuntimeException()
  class JobFileProcessingError(e: Throwable) : RuntimeException(e.message, e)
  class FilenameTooLong : RuntimeException()
  class FileTypeBlacklisted : RuntimeException()

  operator fun invoke(file: MultipartFile, principal: BaristaPrincipal): JobFile {
    if (file.isEmpty) {
      throw JobFileIsEmpty()
    }
    if (file.originalFilename!!.length > 255) {
      throw FilenameTooLong()
    }
    val fileType = FilenameUtils.getExtension(file.originalFilename)
    /**
     * The match ignores case, so a blacklist entry "exe" also rejects "setup.EXE".
     */
    if (applicationSettings.fileTypeBlacklist.any { it.equals(fileType, true) }) {
      throw FileTypeBlacklisted()
    }

    /**
     * The validation exceptions above escape unwrapped. Failures in the user lookup, storage or
     * analysis are wrapped, including the !! on a user that was not found.
     */
    return try {
      val uploadedBy = userRepository.findById(principal.id).orElse(null)
      val metadata = file.inputStream.use { jobFileStore.save(file.originalFilename!!, it) }
      val jobFile = JobFile(metadata, uploadedBy!!)
      if (featureToggles.costEstimation) {
        jobFile.pageAnalysis = runDocumentAnalysis(jobFile)
      }
      jobFileRepository.save(jobFile)!!
    } catch (exception: Exception) {
      throw JobFileProcessingError(exception)
    }
  }

  fun runDocumentAnalysis(jobFile: JobFile): PageAnalysis {
    // The extension is lowercased, so "Report.PDF" still reaches pdfAnalyzer. Any other extension
    // yields NOT_SUPPORTED with zero counts.
    return when (FilenameUtils.getExtension(jobFile.name).lowercase()) {
      "pdf" -> pdfAnalyzer(jobFileStore.find(jobFile))
      "docx" -> docAnalyzer(jobFileStore.find(jobFile))
      else -> PageAnalysis(PageAnalysis.Status.NOT_SUPPORTED)
    }
  }
}
