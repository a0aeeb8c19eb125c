/*
 * Counts the pages of a Word document package. It first reads the page count that the authoring
 * application stored in docProps/app.xml. When that count is missing, it renders the document to a
 * temporary PDF with docx4j and hands the PDF to PdfAnalyzer. Failures to open the archive give
 * ERROR, while failures in the conversion path give NOT_SUPPORTED.
 */
package com.brarorex.barista.domain.analysis

import com.brarorex.barista.domain.jobfile.PageAnalysis
import org.docx4j.Docx4J
import org.docx4j.fonts.IdentityPlusMapper
import org.springframework.stereotype.Component
import java.io.File
import java.util.zip.ZipFile

@Component
class DocAnalyzer(private val pdfAnalyzer: PdfAnalyzer) {
  private val log = mu.KotlinLogging.logger {}

  /**
   * Whitespace around the number is allowed and the first match wins; a number too large for Int
   * makes toInt throw, which the outer catch turns into ERROR.
   */
  private val pagesPattern = "<Pages>\\s*(\\d+)\\s*</Pages>".toRegex()

  operator fun invoke(file: File): PageAnalysis =
      try {
        ZipFile(file).use { zip ->
          // Page count stored by the authoring application; converting to PDF is the fallback.
          val entry = zip.getEntry("docProps/app.xml")
          val pages =
              if (entry != null) {
                val xml = zip.getInputStream(entry).reader().use { it.readText() }
                pagesPattern.find(xml)?.groupValues?.get(1)?.toInt()
              } else null
          if (pages == null) {
            val doc = Docx4J.load(file)
            doc.fontMapper = IdentityPlusMapper()
            val pdf = File.createTempFile("doc-analysis-", ".pdf")
            try {
              pdf.outputStream().use { Docx4J.toPDF(doc, it) }
              // PdfAnalyzer locates and starts its process outside its own error handling, so an
              // UnsupportedOS or a launch failure ends up in this catch as NOT_SUPPORTED.
              pdfAnalyzer.invoke(pdf)
            } catch (e: Exception) {
              log.error(e.message, e)
              PageAnalysis(PageAnalysis.Status.NOT_SUPPORTED)
            } finally {
              pdf.delete()
            }
          } else {
            log.debug { "`${file.name}`: document analysis complete. Pages: $pages" }
            // The package metadata has no colour information, so colour pages are reported as 0;
            // for example, <Pages>12</Pages> gives (SUCCESS, 0, 12).
            PageAnalysis(PageAnalysis.Status.SUCCESS, 0, pages)
          }
        }
      } catch (e: Exception) {
        log.warn(e) { "Error analyzing document. Details: ${e.message ?: "n/a"}" }
        PageAnalysis(PageAnalysis.Status.ERROR)
      }
}
