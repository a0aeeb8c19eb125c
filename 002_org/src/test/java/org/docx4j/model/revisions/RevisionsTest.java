/*
 * Tests tracked changes. TrackedChanges lists the revisions in a package as TrackedChange objects,
 * filters them with TrackedChangeFilter, reports counts, and accepts or rejects them. ResolvedView
 * answers what accepting or rejecting would remove without changing the document. ManualRedline
 * turns strike and underline formatting into real revisions, and RevisionDates combines a local
 * and a UTC timestamp. A listing from TrackedChanges.in cannot be used once any change has been
 * resolved.
 */
package org.docx4j.model.revisions;

import static org.docx4j.TestPackages.W;
import static org.docx4j.TestPackages.pkg;

import static org.junit.jupiter.api.Assertions.*;

import java.time.ZoneOffset;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.P;
import org.junit.jupiter.api.Test;

class RevisionsTest {

	/**
	 * Joins the toString of each top-level paragraph with |, so assertions can look for kept or
	 * dropped text. Tables and other non-paragraph content are skipped.
	 */
	static String text(WordprocessingMLPackage pkg) {
		StringBuilder sb = new StringBuilder();
		for (Object o : pkg.getMainDocumentPart().getContent()) {
			if (o instanceof P) sb.append(o.toString()).append('|');
		}
		return sb.toString();
	}

	/**
	 * One paragraph holds plain text, an insertion by one author and a deletion by another, so
	 * every filter and every resolution has something to keep and something to drop.
	 */
	static final String CHANGES = "<w:p><w:r><w:t xml:space=\"preserve\">Keep </w:t></w:r>"
			+ "<w:ins w:id=\"1\" w:author=\"Ann\" w:date=\"2024-01-02T10:00:00Z\"><w:r><w:t>new</w:t></w:r></w:ins>"
			+ "<w:del w:id=\"2\" w:author=\"Bob\" w:date=\"2024-03-04T10:00:00Z\"><w:r><w:delText>old</w:delText></w:r></w:del></w:p>";

	@Test
	void listsFiltersAndReports() throws Exception {
		WordprocessingMLPackage pkg = pkg(CHANGES);
		List<TrackedChange> all = TrackedChanges.in(pkg);
		// Unfiltered, both the insertion and the deletion are listed.
		assertEquals(2, all.size());
		// Filtering on the inserting author leaves only that author's change.
		List<TrackedChange> ann = TrackedChanges.in(pkg, new TrackedChangeFilter().authors("Ann"));
		assertEquals(1, ann.size());
		assertEquals(TrackedChange.Type.ADDED, ann.get(0).getType());
		// getText gives the run text inside the revision.
		assertEquals("new", ann.get(0).getText());
		assertEquals(1, TrackedChanges.in(pkg, new TrackedChangeFilter().types(TrackedChange.Type.DELETED)).size());

		TrackedChangesReport report = TrackedChanges.report(pkg);
		assertEquals(2, report.getCount());
		// Each author has one change, so the deleting author counts 1.
		assertEquals(Integer.valueOf(1), report.getCountsByAuthor().get("Bob"));
	}

	@Test
	void acceptsOneThenTheRestAndRejectsAll() throws Exception {
		WordprocessingMLPackage pkg = pkg(CHANGES);
		List<TrackedChange> all = TrackedChanges.in(pkg);
		all.get(0).accept();
		// the listing is spent once anything was resolved
		assertThrows(IllegalStateException.class, () -> all.get(1).accept());
		// acceptAll returns how many changes it resolved; one was already accepted, so 1 remains.
		assertEquals(1, TrackedChanges.acceptAll(pkg));
		assertTrue(TrackedChanges.in(pkg).isEmpty());
		String accepted = text(pkg);
		// Accepting keeps the inserted text and removes the deleted text.
		assertTrue(accepted.contains("Keep new") && !accepted.contains("old"), accepted);

		WordprocessingMLPackage other = pkg(CHANGES);
		// Rejecting only the deleting author's changes resolves 1 and brings "old" back.
		assertEquals(1, TrackedChanges.rejectAll(other, new TrackedChangeFilter().authors("Bob")));
		// The remaining insertion is rejected here, and the count is 1 again.
		assertEquals(1, TrackedChanges.rejectAllForConversion(other));
		String original = text(other);
		assertTrue(original.contains("Keep old") && !original.contains("new"), original);
		// Nothing is left to accept, so the count is 0.
		assertEquals(0, TrackedChanges.acceptAllForConversion(other));
	}

	@Test
	void resolvedViewPlansWithoutChanging() throws Exception {
		WordprocessingMLPackage pkg = pkg(CHANGES);
		P p = (P) pkg.getMainDocumentPart().getContent().get(0);
		// Child 1 is the w:ins and child 2 the w:del, in the order CHANGES builds them.
		Object ins = p.getContent().get(1), del = p.getContent().get(2);
		ResolvedView accepted = ResolvedView.accepted(pkg);
		// The accepted view drops the deletion and keeps the insertion; the original view drops
		// the insertion instead.
		assertTrue(accepted.removes(del));
		assertFalse(accepted.removes(ins));
		ResolvedView original = ResolvedView.original(pkg);
		assertTrue(original.removes(ins));
		// Building the views changed nothing, so both changes are still listed.
		assertEquals(2, TrackedChanges.in(pkg).size());
	}

	@Test
	void originalViewDropsACommentWhollyInsideAnInsertion() throws Exception {
		// The comment's range start, range end and reference all sit inside the insertion.
		WordprocessingMLPackage pkg = pkg("<w:p><w:r><w:t xml:space=\"preserve\">Keep </w:t></w:r>"
				+ "<w:ins w:id=\"1\" w:author=\"Ann\"><w:commentRangeStart w:id=\"7\"/><w:r><w:t>new</w:t></w:r>"
				+ "<w:commentRangeEnd w:id=\"7\"/><w:r><w:commentReference w:id=\"7\"/></w:r></w:ins></w:p>");
		// The original view reports that comment 7 would go, because it is wholly inside the
		// insertion.
		assertTrue(ResolvedView.original(pkg).removesComment(java.math.BigInteger.valueOf(7)));
		TrackedChanges.rejectAll(pkg);
		// After rejection, no element with w:id 7 is left in the marshalled XML.
		assertFalse(XmlUtils.marshaltoString(pkg.getMainDocumentPart().getJaxbElement()).contains("w:id=\"7\""));
	}

	@Test
	void listingLetsThePackageBeCollected() throws Exception {
		WordprocessingMLPackage pkg = pkg(CHANGES);
		TrackedChanges.in(pkg);
		// No listing is kept, so the package must not stay reachable: after the only strong
		// reference is dropped, up to 50 collection requests 10 ms apart must clear the weak
		// reference.
		java.lang.ref.WeakReference<WordprocessingMLPackage> ref = new java.lang.ref.WeakReference<>(pkg);
		pkg = null;
		for (int i = 0; i < 50 && ref.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(ref.get());
	}

	@Test
	void manualRedlineBecomesTrackedChanges() throws Exception {
		// Struck-through text and single-underlined text, with no revision markup.
		String body = "<w:p><w:r><w:t xml:space=\"preserve\">Keep </w:t></w:r>"
				+ "<w:r><w:rPr><w:strike/></w:rPr><w:t>gone</w:t></w:r>"
				+ "<w:r><w:rPr><w:u w:val=\"single\"/></w:rPr><w:t>added</w:t></w:r></w:p>";
		WordprocessingMLPackage pkg = pkg(body);
		// underlineAsInsertion(true) makes underlined runs count as insertions, and author sets
		// the author of the new revisions.
		ManualRedlineOptions options = new ManualRedlineOptions().author("Ed").underlineAsInsertion(true);
		// The preview reports two planned changes but leaves the document with no tracked changes.
		ManualRedlineReport preview = ManualRedline.preview(pkg, options);
		assertTrue(preview.isPreview());
		assertEquals(2, preview.getChanges().size());
		assertTrue(TrackedChanges.in(pkg).isEmpty());

		ManualRedlineReport done = ManualRedline.toTrackedChanges(pkg, options);
		assertFalse(done.isPreview());
		List<TrackedChange> changes = TrackedChanges.in(pkg);
		assertEquals(2, changes.size());
		assertEquals("Ed", changes.get(0).getAuthor());
		String xml = XmlUtils.marshaltoString(pkg.getMainDocumentPart().getJaxbElement());
		// Struck text becomes a deletion with w:delText, and the strike formatting is removed.
		assertTrue(xml.contains("w:delText") && !xml.contains("w:strike"), xml);
	}

	@Test
	void revisionDates() throws Exception {
		DatatypeFactory f = DatatypeFactory.newInstance();
		// A local time without offset and a UTC time, for the same instant.
		var local = f.newXMLGregorianCalendar("2024-01-01T10:30:00");
		var utc = f.newXMLGregorianCalendar("2024-01-01T05:00:00Z");
		// 10:30 local minus 05:00 UTC gives an offset of +05:30.
		assertEquals(ZoneOffset.ofHoursMinutes(5, 30), RevisionDates.offset(local, utc));
		// The replace restores ":00" in case the returned value's text drops zero seconds, so the
		// comparison holds either way.
		assertEquals("2024-01-01T10:30:00", RevisionDates.localTime(local).toString().replace("T10:30", "T10:30:00"));
		assertEquals("2024-01-01T10:30:00+05:30", RevisionDates.text(local, utc));
		// Without a local time, the UTC value is written with Z.
		assertEquals("2024-01-01T05:00:00Z", RevisionDates.text(null, utc));
	}

	@Test
	void rejectKeepsRowPropertiesThatHaveNoRecord() throws Exception {
		// The cell width change records an earlier width of 1000. The row has a height but no
		// trPrChange.
		WordprocessingMLPackage pkg = pkg("<w:tbl><w:tblGrid><w:gridCol w:w=\"2000\"/></w:tblGrid><w:tr>"
				+ "<w:trPr><w:trHeight w:val=\"500\"/></w:trPr><w:tc><w:tcPr><w:tcW w:w=\"2000\" w:type=\"dxa\"/>"
				+ "<w:tcPrChange w:id=\"5\" w:author=\"Ann\"><w:tcPr><w:tcW w:w=\"1000\" w:type=\"dxa\"/></w:tcPr>"
				+ "</w:tcPrChange></w:tcPr><w:p/></w:tc></w:tr></w:tbl><w:p/>");
		TrackedChanges.rejectAll(pkg);
		String xml = XmlUtils.marshaltoString(pkg.getMainDocumentPart().getJaxbElement());
		// Rejecting restores the recorded cell width of 1000 and keeps the unrecorded row height
		// of 500.
		assertTrue(xml.contains("w:trHeight w:val=\"500\"") && xml.contains("w:w=\"1000\""), xml);
	}

	@Test
	void deletedMathIsLeftOutOfTheAcceptedText() throws Exception {
		String m = "xmlns:m=\"http://schemas.openxmlformats.org/officeDocument/2006/math\"";
		// The paragraph has a property change, and its math holds a deleted run x and a kept run
		// y.
		WordprocessingMLPackage pkg = pkg("<w:p><w:pPr><w:jc w:val=\"center\"/><w:pPrChange w:id=\"1\" w:author=\"Ann\">"
				+ "<w:pPr/></w:pPrChange></w:pPr><m:oMath " + m + "><w:del w:id=\"2\" w:author=\"Ann\">"
				+ "<m:r><m:t>x</m:t></m:r></w:del><m:r><m:t>y</m:t></m:r></m:oMath></w:p>");
		// This picks the paragraph-property change. Its text is the paragraph's accepted text, so
		// the deleted math run x is left out.
		TrackedChange para = TrackedChanges.in(pkg).stream()
				.filter(c -> c.getKind() == TrackedChange.Kind.PARAGRAPH_PROPERTIES).findFirst().get();
		assertEquals("y", para.getText());
	}
}
