/*
 * Uploads job files through the multipart endpoint as a given user and checks the stored size, the
 * page analysis, the refusals and deletion. The test files are built in memory: a two-page PDF
 * with one colour page made with PDFBox, and a one-paragraph DOCX made with docx4j. The refusal
 * test changes the blacklist on the shared ApplicationSettings bean and puts the old value back in
 * finally, so later tests see it unchanged.
 */
package com.brarorex.barista.web

import com.brarorex.barista.ApiTest
import com.brarorex.barista.configuration.settings.ApplicationSettings
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.assertj.core.api.Assertions.assertThat
import org.docx4j.openpackaging.packages.WordprocessingMLPackage
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.io.ByteArrayResource
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.util.LinkedMultiValueMap
import java.awt.Color
import java.io.ByteArrayOutputStream

/** Job files uploaded with their page analysis, refused uploads, and deletion. */
class JobFilesJobTest : ApiTest() {
    @Autowired
    lateinit var settings: ApplicationSettings

    /**
     * The anonymous ByteArrayResource subclass supplies a file name, which the multipart part
     * needs for the server to see a named file.
     */
    private fun upload(name: String, bytes: ByteArray, user: Long = CUSTOMER) = post(
        "/api/jobFiles",
        LinkedMultiValueMap<String, Any>().apply { add("file", object : ByteArrayResource(bytes) { override fun getFilename() = name }) },
        user
    )

    /**
     * Reduces the analysis to its status, colour page count and grayscale page count, in that
     * order.
     */
    private fun analysis(name: String, bytes: ByteArray) = json(upload(name, bytes))["pageAnalysis"].let {
        listOf(it["status"].asText(), it["colorPages"].asInt(), it["grayscalePages"].asInt())
    }

    /** Two pages, the first with a red square. */
    private fun pdf() = PDDocument().use { doc ->
        repeat(2) { doc.addPage(PDPage()) }
        // Filling a red rectangle on page 0 leaves page 1 blank, so the analysis expects one
        // colour and one grayscale page.
        PDPageContentStream(doc, doc.getPage(0)).use { it.setNonStrokingColor(Color.RED); it.addRect(0f, 0f, 200f, 200f); it.fill() }
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    /** One page of text, with no page count of its own: it is counted in the PDF made of it. */
    private fun docx() = WordprocessingMLPackage.createPackage().let { doc ->
        doc.mainDocumentPart.addParagraphOfText("Hello")
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    @Test
    fun `upload job files with their page analysis, and delete them`() {
        val uploaded = upload("notes.txt", "hello".toByteArray())
        assertThat(uploaded.statusCode).isEqualTo(HttpStatus.CREATED)
        val file = json(uploaded)
        // Plain text is accepted but gets no page analysis.
        assertThat(file["pageAnalysis"]["status"].asText()).isEqualTo("NOT_SUPPORTED")
        // Five bytes, from the five characters of hello.
        assertThat(file["size"].asLong()).isEqualTo(5)
        assertThat(uploaded.headers.location!!.path).isEqualTo("/api/jobFiles/${file["id"]}")

        // The upper-case .PDF extension is still recognised and analysed.
        assertThat(analysis("Flyer.PDF", pdf())).containsExactly("SUCCESS", 1, 1)
        assertThat(analysis("letter.docx", docx())).containsExactly("SUCCESS", 0, 1)

        // User 1004 does not own the file, so deletion is forbidden; the owner's second delete
        // finds nothing and gets 404.
        assertThat(call(HttpMethod.DELETE, "/api/jobFiles/${file["id"]}", 1004).statusCode).isEqualTo(HttpStatus.FORBIDDEN)
        assertThat(call(HttpMethod.DELETE, "/api/jobFiles/${file["id"]}", CUSTOMER).statusCode).isEqualTo(HttpStatus.OK)
        assertThat(call(HttpMethod.DELETE, "/api/jobFiles/${file["id"]}", CUSTOMER).statusCode).isEqualTo(HttpStatus.NOT_FOUND)
    }

    @Test
    fun `empty files, too long names and blacklisted types are refused`() {
        // Asserts 400 and returns the reason code from the body.
        fun refusal(name: String, bytes: ByteArray = "x".toByteArray()) = upload(name, bytes).let {
            assertThat(it.statusCode).isEqualTo(HttpStatus.BAD_REQUEST)
            json(it)["reason"].asText()
        }
        assertThat(refusal("empty.txt", ByteArray(0))).isEqualTo("FILE_UPLOAD_EMPTY")
        // 252 characters plus ".txt" make 256, which is refused as too long.
        assertThat(refusal("a".repeat(252) + ".txt")).isEqualTo("FILE_UPLOAD_NAME_TOO_LONG")
        val blacklist = settings.fileTypeBlacklist
        // Only exe is listed, yet setup.EXE is refused, so the match ignores case.
        settings.fileTypeBlacklist = listOf("exe")
        try {
            assertThat(refusal("setup.EXE")).isEqualTo("FILE_UPLOAD_TYPE_BLACKLISTED")
        } finally {
            settings.fileTypeBlacklist = blacklist
        }
    }
}
