/*
 * Exercises the markup-compatibility helpers on small trees built in code. The first test reads an
 * mc:AlternateContent through McBranchSdt's wrapping reader and unmarshaller and rebinds the
 * Choice's content. It then takes that object through source bindings, branch selection,
 * declaration planning and marshalling, and finally splices the chosen branch into the body and
 * records its prefix as ignorable. The other tests cover an AlternateContent in tracked run
 * properties, merging a repeated child into the later one, and hiding or restoring xsi:nil.
 */
package org.docx4j.jaxb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import org.docx4j.XmlUtils;
import org.docx4j.mce.AlternateContent;
import org.docx4j.vml.CTTextbox;
import org.docx4j.wml.Body;
import org.docx4j.wml.CTRPrChange;
import org.docx4j.wml.CTTxbxContent;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.SdtBlock;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class McJobsTest {

	static final String NS = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
			+ " xmlns:mc=\"http://schemas.openxmlformats.org/markup-compatibility/2006\""
			+ " xmlns:wps=\"http://schemas.microsoft.com/office/word/2010/wordprocessingShape\""
			+ " xmlns:w14=\"http://schemas.microsoft.com/office/word/2010/wordml\"";

	/**
	 * One Choice that requires the wps prefix and holds a block-level sdt, and a Fallback
	 * paragraph; the splice below is expected to keep the Choice.
	 */
	static final String AC = "<mc:AlternateContent " + NS + ">"
			+ "<mc:Choice Requires=\"wps\"><w:sdt><w:sdtContent><w:p><w:r><w:t>choice</w:t></w:r></w:p></w:sdtContent></w:sdt></mc:Choice>"
			+ "<mc:Fallback><w:p><w:r><w:t>fallback</w:t></w:r></w:p></mc:Fallback></mc:AlternateContent>";

	@Test
	void bindsBranchSdtRecordsBindingsAndSplices() throws Exception {
		// docx4j binds no block-level mc:AlternateContent, so the marker is read on its own and
		// placed in a body, as a caller-built load path would
		XMLStreamReader r = McBranchSdt.wrap(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(AC)));
		Unmarshaller u = McBranchSdt.unmarshaller(Context.jc);
		// The Collector is built on the same wrapped reader and set as listener before unmarshal,
		// so it is in place while the reader is consumed; rebindAll later works from what it
		// gathered.
		McBranchSdt.Collector collector = new McBranchSdt.Collector(r);
		u.setListener(collector);
		AlternateContent ac = (AlternateContent) XmlUtils.unwrap(u.unmarshal(r));
		Document doc = new Document();
		Body body = new Body();
		doc.setBody(body);
		// Parent links are set by hand in both directions, and the root gets w14 as an ignorable
		// prefix, which the plan keeps on the root and the splice later extends.
		body.setParent(doc);
		doc.setIgnorable("w14");
		body.getContent().add(ac);
		ac.setParent(body);
		// Returns 1 for the single Choice, whose sdt content is then bound as an SdtBlock.
		assertEquals(1, McBranchSdt.rebindAll(collector, u));
		AlternateContent.Choice choice = ac.getChoice().get(0);
		assertTrue(XmlUtils.unwrap(choice.getAny().get(0)) instanceof SdtBlock);
		// source bindings: the Choice's Requires prefix as the source declared it
		assertEquals("http://schemas.microsoft.com/office/word/2010/wordprocessingShape",
				McSourceBindings.of(choice).get("wps"));
		assertSame(choice, McSelection.selectedBranch(McPurpose.TEXT, ac));
		// READ mode yields only the Choice; ALL yields both the Choice and the Fallback.
		assertEquals(1, McSelection.branches(ac, McMode.READ).size());
		assertEquals(2, McSelection.branches(ac, McMode.ALL).size());

		// declarations: the root's ignorable prefix and the Choice's Requires prefix
		McDeclarations.Plan plan = McDeclarations.plan(doc, null);
		assertTrue(plan.onRoot().containsKey("w14"));
		assertTrue(plan.allPrefixes().contains("wps"), plan.toString());
		Marshaller m = Context.jc.createMarshaller();
		StringWriter out = new StringWriter();
		McDeclarations.marshal(m, doc, plan, out, false, false, false);
		assertTrue(out.toString().contains("xmlns:wps="), out.toString());

		// WORD_READS replaces the AlternateContent in the body with its Choice's content, so the
		// body ends with one SdtBlock and no marker.
		List<ResolvedAlternateContent> done = McSplice.apply(Collections.singletonList(ac), McSplice.WORD_READS);
		assertEquals(1, done.size());
		assertSame(choice, done.get(0).getBranch());
		assertTrue(XmlUtils.unwrap(body.getContent().get(0)) instanceof SdtBlock);
		assertEquals(1, body.getContent().size());
		assertTrue(McSplice.ignorablePrefixes(done).contains("wps"));
		assertTrue(McSplice.addIgnorable(doc, McSplice.ignorablePrefixes(done)));
		// The new prefix is appended after the existing one, separated by a single space.
		assertEquals("w14 wps", McSplice.ignorableOf(doc));
	}

	@Test
	void runPropertiesRepeatedChildrenAndXsiNil() throws Exception {
		// an AlternateContent in a tracked change's run properties list gives way to its branch
		CTRPrChange.RPr listForm = new CTRPrChange.RPr();
		AlternateContent ac = (AlternateContent) XmlUtils.unmarshalString("<mc:AlternateContent " + NS
				+ "><mc:Fallback><w:b/></mc:Fallback></mc:AlternateContent>");
		listForm.getEGRPrBase().add(ac);
		assertTrue(McRunProperties.isRunProperties(listForm));
		McRunProperties.resolve(listForm);
		assertFalse(listForm.getEGRPrBase().contains(ac));

		// a repeated w:rPr is merged into the later one
		R run = new R();
		RPr first = (RPr) XmlUtils.unmarshalString("<w:rPr " + NS + "><w:b/><w:sz w:val=\"20\"/></w:rPr>");
		run.setRPr(first);
		RPr second = (RPr) XmlUtils.unmarshalString("<w:rPr " + NS + "><w:sz w:val=\"28\"/></w:rPr>");
		// The later rPr takes the earlier one's w:b and keeps its own w:sz of 28 over the earlier
		// 20; repeated returns true.
		assertTrue(RepeatedChildren.repeated(second, run));
		assertNotNull(second.getB());
		assertEquals(28, second.getSz().getVal().intValue());

		org.w3c.dom.Document dom = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<w:p " + NS + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><w:r xsi:nil=\"true\"/></w:p>")));
		// strip reports one removed attribute, the xsi:nil on w:r, and restore puts it back in the
		// DOM.
		List<XsiNil.Removed> removed = XsiNil.strip(dom);
		assertEquals(1, removed.size());
		assertFalse(XmlUtils.w3CDomNodeToString(dom).contains("nil"));
		XsiNil.restore(removed);
		assertTrue(XmlUtils.w3CDomNodeToString(dom).contains("nil"));
		XMLStreamReader hidden = XsiNil.hide(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(
				"<a xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:nil=\"true\" b=\"1\"/>")));
		hidden.nextTag();
		// Of the two attributes on the element, the hiding reader reports only b.
		assertEquals(1, hidden.getAttributeCount());
		assertTrue(P.class.isInstance(new P()));
	}

	@Test
	void repeatedTextBoxContentKeepsDocumentOrder() {
		CTTextbox box = new CTTextbox();
		CTTxbxContent earlier = new CTTxbxContent();
		P one = new P();
		earlier.getContent().add(one);
		box.setTxbxContent(earlier);
		CTTxbxContent later = new CTTxbxContent();
		P two = new P();
		later.getContent().add(two);
		assertTrue(RepeatedChildren.repeated(later, box));
		// The later content receives the earlier box's paragraph ahead of its own, so the order
		// stays one, then two.
		assertEquals(Arrays.asList(one, two), later.getContent());
	}
}
