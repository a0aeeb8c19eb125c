package org.docx4j.openpackaging.parts.WordprocessingML;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.docx4j.openpackaging.contenttype.ContentType;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.junit.jupiter.api.Test;

class CommentsExtensiblePartTest {

	@Test
	void readsTheLoadedPartAndSavesItsRows() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		BinaryPart plain = new BinaryPart(new PartName("/word/commentsExtensible.xml"));
		plain.setBinaryData(("<w16cex:commentsExtensible xmlns:w16cex=\"http://schemas.microsoft.com/office/word/2018/wordml/cex\">"
				+ "<w16cex:commentExtensible w16cex:durableId=\"1A2B\" w16cex:dateUtc=\"2024-05-06T07:08:09Z\"/>"
				+ "<w16cex:commentExtensible w16cex:durableId=\"3C4D\"/></w16cex:commentsExtensible>").getBytes(StandardCharsets.UTF_8));
		plain.setContentType(new ContentType(CommentsExtensiblePart.CONTENT_TYPE));
		plain.setRelationshipType(CommentsExtensiblePart.RELATIONSHIP_TYPE);
		pkg.getMainDocumentPart().addTargetPart(plain);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		pkg.save(saved);

		WordprocessingMLPackage loaded = WordprocessingMLPackage.load(new ByteArrayInputStream(saved.toByteArray()));
		CommentsExtensiblePart part = CommentsExtensiblePart.of(loaded.getMainDocumentPart());
		assertEquals(2, part.getJaxbElement().getCommentExtensible().size());
		assertEquals(2024, part.getJaxbElement().getCommentExtensible().get(0).getDateUtc().getYear());
		assertSame(part, CommentsExtensiblePart.of(loaded.getMainDocumentPart()));
		part.getJaxbElement().getCommentExtensible().remove(1);

		ByteArrayOutputStream again = new ByteArrayOutputStream();
		loaded.save(again);
		WordprocessingMLPackage reloaded = WordprocessingMLPackage.load(new ByteArrayInputStream(again.toByteArray()));
		assertEquals("1A2B", CommentsExtensiblePart.of(reloaded.getMainDocumentPart()).getJaxbElement()
				.getCommentExtensible().get(0).getDurableId());
		assertEquals(1, CommentsExtensiblePart.of(reloaded.getMainDocumentPart()).getJaxbElement().getCommentExtensible().size());
	}
}
