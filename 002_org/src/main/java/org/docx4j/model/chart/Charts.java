/*
 * Collects every chart reference in a package into one read-only list, choosing the walk by the
 * package's kind. A Word package walks its body and then the header, footer, footnote, endnote and
 * comment parts its main part relates. A presentation walks its slides, then each distinct layout
 * they use, then each distinct master. A workbook walks the drawing parts related to each
 * worksheet or chartsheet. Every walk hands candidate objects to ChartRef.of, keeps the non-null
 * results and appends them to one shared list, so the result follows the walk order. A flag says
 * whether the chart sits inside an mc:AlternateContent Choice.
 */
package org.docx4j.model.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.dml.spreadsheetdrawing.CTAbsoluteAnchor;
import org.docx4j.dml.spreadsheetdrawing.CTDrawing;
import org.docx4j.dml.spreadsheetdrawing.CTOneCellAnchor;
import org.docx4j.dml.spreadsheetdrawing.CTTwoCellAnchor;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.SpreadsheetML.ChartsheetPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.EndnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FootnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Comments;
import org.docx4j.wml.Drawing;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.pptx4j.Pptx4jException;
import org.pptx4j.pml.CTGraphicalObjectFrame;
import org.pptx4j.pml.GroupShape;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xlsx4j.sml.Sheet;

/**
 * The charts in a package: a Word document's body and the headers, footers, notes
 * and comments its main part relates; a presentation's slides, layouts and masters;
 * a workbook's sheet drawings.
 */
@SuppressWarnings("unchecked")
public final class Charts {

	private static final Logger log = LoggerFactory.getLogger(Charts.class);

	private Charts() {
	}


	/**
	 * The charts in the package.
	 *
	 * @param pkg the package
	 * @return the charts
	 * @throws Docx4JException if a part cannot be read
	 */
	public static List<ChartRef> in(OpcPackage pkg) throws Docx4JException {

		// The walkers below only append to this list, so its order is the order in which they
		// visit parts and shapes.
		List<ChartRef> refs = new ArrayList<>();
		if (pkg instanceof WordprocessingMLPackage) {
			docx((WordprocessingMLPackage) pkg, refs);
		} else if (pkg instanceof PresentationMLPackage) {
			pptx((PresentationMLPackage) pkg, refs);
		} else if (pkg instanceof SpreadsheetMLPackage) {
			xlsx((SpreadsheetMLPackage) pkg, refs);
		}
		// A package of any other kind matches no branch and yields an empty list; callers can't
		// change the list they get back.
		return Collections.unmodifiableList(refs);
	}


	private static void docx(WordprocessingMLPackage pkg, List<ChartRef> refs) {

		MainDocumentPart mdp = pkg.getMainDocumentPart();
		// The body is walked first, so its charts come before those of any related part.
		walkWml(mdp, mdp.getJaxbElement().getBody(), refs);

		RelationshipsPart rp = mdp.getRelationshipsPart();
		// Without a relationships part, only the body's charts are returned.
		if (rp == null) return;

		// Headers, footers, footnotes, endnotes and comments related to the main part
		for (Relationship r : rp.getRelationships().getRelationship()) {
			// Parts are taken in the order the relationships part lists them; a part of any other
			// type leaves content null and is skipped.
			Part p = rp.getPart(r);
			Object content = null;
			if (p instanceof HeaderPart) {
				content = ((HeaderPart) p).getJaxbElement();
			} else if (p instanceof FooterPart) {
				content = ((FooterPart) p).getJaxbElement();
			} else if (p instanceof FootnotesPart) {
				// The notes are copied into a new list so that the traversal walks them all as one
				// content list.
				content = new ArrayList<>(((FootnotesPart) p).getJaxbElement().getFootnote());
			} else if (p instanceof EndnotesPart) {
				content = new ArrayList<>(((EndnotesPart) p).getJaxbElement().getEndnote());
			} else if (p instanceof CommentsPart) {
				// All comments' content is flattened into one list, so each chart found in any
				// comment gets the comments part as its host.
				List<Object> l = new ArrayList<>();
				for (Comments.Comment c : ((CommentsPart) p).getJaxbElement().getComment()) {
					l.addAll(c.getContent());
				}
				content = l;
			}
			if (content != null) walkWml(p, content, refs);
		}

	}


	@SuppressWarnings("rawtypes")
	private static void walkWml(Part host, Object content, List<ChartRef> refs) {
		TraversalUtil.visit(content, new TraversalUtil.CallbackImpl() {
			@Override
			public List<Object> apply(Object o) {
				if (o instanceof Drawing) {
					// Each anchor or inline is offered to ChartRef.of on its own, so one Drawing
					// can yield several references.
					for (Object a : ((Drawing) o).getAnchorOrInline()) {
						ChartRef r = ChartRef.of(host, a, inChoice(o));
						if (r != null) refs.add(r);
					}
				}
				return null;
			}
		});
	}


	private static boolean inChoice(Object o) {
		Object p = (o instanceof Child ? ((Child) o).getParent() : null);
		// The counter caps the climb at 50 ancestors; a parent that isn't a Child ends the climb
		// with false. For example, a Drawing three parents below a Choice returns true on the
		// third step.
		int i = 0;
		while (p != null && i++ < 50) {
			if (p instanceof AlternateContent.Choice) return true;
			p = (p instanceof Child ? ((Child) p).getParent() : null);
		}
		return false;
	}


	private static void pptx(PresentationMLPackage pkg, List<ChartRef> refs)
			throws Docx4JException {

		// Slides, then each slide's layout, then each layout's master
		List<Part> layouts = new ArrayList<>();
		List<Part> masters = new ArrayList<>();

		List<SlidePart> slides;
		try {
			slides = pkg.getMainPresentationPart().getSlideParts();
		} catch (Pptx4jException e) {
			// The slide-listing exception is wrapped so that the caller handles a single checked
			// type.
			throw new Docx4JException("Couldn't list the slides: " + e.getMessage(), e);
		}
		for (SlidePart slide : slides) {
			walkShapes(slide, slide.getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame(),
					false, refs);
			SlideLayoutPart layout = slide.getSlideLayoutPart();
			// The contains check keeps a layout once, however many slides use it, so its charts
			// aren't reported once per slide.
			if (layout != null && !layouts.contains(layout)) layouts.add(layout);
		}
		for (Part p : layouts) {
			SlideLayoutPart layout = (SlideLayoutPart) p;
			walkShapes(layout, layout.getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame(),
					false, refs);
			SlideMasterPart master = layout.getSlideMasterPart();
			// Masters are deduplicated the same way, across all collected layouts.
			if (master != null && !masters.contains(master)) masters.add(master);
		}
		for (Part p : masters) {
			SlideMasterPart master = (SlideMasterPart) p;
			walkShapes(master, master.getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame(),
					false, refs);
		}

	}


	@SuppressWarnings("rawtypes")
	private static void walkShapes(Part host, List<Object> shapes, boolean inChoice, List<ChartRef> refs) {

		// A null list is allowed, as in a Choice or Fallback with no content.
		if (shapes == null) return;
		for (Object o : shapes) {
			Object u = XmlUtils.unwrap(o);
			if (u instanceof CTGraphicalObjectFrame) {
				ChartRef r = ChartRef.of(host, u, inChoice);
				if (r != null) refs.add(r);
			} else if (u instanceof GroupShape) {
				// Group shapes are searched recursively with the same host and flag, so frames
				// nested at any depth are found.
				walkShapes(host, ((GroupShape) u).getSpOrGrpSpOrGraphicFrame(), inChoice, refs);
			} else if (u instanceof Element) {
				// A shape left as a DOM element
				ChartRef r = ChartRef.of(host, u, inChoice);
				if (r != null) refs.add(r);
			} else if (u instanceof AlternateContent) {
				AlternateContent ac = (AlternateContent) u;
				// Every Choice is walked with the flag set to true.
				for (AlternateContent.Choice c : ac.getChoice()) {
					walkShapes(host, c.getAny(), true, refs);
				}
				if (ac.getFallback() != null) {
					// The Fallback keeps the caller's flag; where both the Choice and the Fallback
					// hold a chart, both are added.
					walkShapes(host, ac.getFallback().getAny(), inChoice, refs);
				}
			}
		}
	}


	private static void xlsx(SpreadsheetMLPackage pkg, List<ChartRef> refs)
			throws Docx4JException {

		RelationshipsPart wbRels = pkg.getWorkbookPart().getRelationshipsPart();
		for (Sheet sheet : pkg.getWorkbookPart().getContents().getSheets().getSheet()) {
			// The sheet's id is the relationship id of its part; a sheet whose part is neither a
			// worksheet nor a chartsheet is skipped.
			Part p = wbRels.getPart(sheet.getId());
			if (!(p instanceof WorksheetPart) && !(p instanceof ChartsheetPart)) continue;
			RelationshipsPart rp = p.getRelationshipsPart();
			if (rp == null) continue;
			for (Relationship r : rp.getRelationships().getRelationship()) {
				// Only drawing relationships are followed; other related parts can't hold anchors.
				if (!"http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing".equals(r.getType())) continue;
				Part d = rp.getPart(r);
				if (d instanceof org.docx4j.openpackaging.parts.DrawingML.Drawing) {
					walkAnchors((org.docx4j.openpackaging.parts.DrawingML.Drawing) d, refs);
				}
			}
		}
	}


	private static void walkAnchors(org.docx4j.openpackaging.parts.DrawingML.Drawing drawing, List<ChartRef> refs)
			throws Docx4JException {

		Object root = drawing.getContents();
		// A drawing whose contents aren't a CTDrawing contributes nothing.
		if (!(root instanceof CTDrawing)) return;
		for (Object o : ((CTDrawing) root).getEGAnchor()) {
			Object a = XmlUtils.unwrap(o);
			// Each anchor is offered to ChartRef.of with the flag false; a match is kept and the
			// loop moves to the next anchor.
			ChartRef r = ChartRef.of(drawing, a, false);
			if (r != null) {
				refs.add(r);
				continue;
			}
			// docx4j's xdr anchors keep no mc:AlternateContent (it is resolved to its Fallback on load)
			AlternateContent ac = null;
			if (ac == null) continue;
			for (AlternateContent.Choice c : ac.getChoice()) {
				for (Object f : c.getAny()) {
					ChartRef cr = ChartRef.of(drawing, f, true);
					if (cr != null) refs.add(cr.withAnchor(a));
				}
			}
		}
	}

}
