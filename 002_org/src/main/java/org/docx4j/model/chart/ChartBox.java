/*
 * Sizes a chart's drawing from its wp:inline or wp:anchor, draws the chart as svg, and wraps the
 * result for XSL-FO or HTML output. The static create methods unmarshal a NodeIterator once, build
 * the box through of, call draw with the conversion context's current part, then serialise with
 * toXslFo or toHtml; forChart builds and draws a box from a chart reference instead. draw must run
 * before serialising, because drawing, chart and chartName are set only there; otherwise both
 * serialisers emit an empty svg of the box's size. Each serialiser builds a fresh DOM document and
 * returns a fragment holding its single root.
 */
package org.docx4j.model.chart;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Unmarshaller;

import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.docx4j.Docx4jProperties;
import org.docx4j.XmlUtils;
import org.docx4j.convert.out.common.AbstractWmlConversionContext;
import org.docx4j.dml.CTNonVisualDrawingProps;
import org.docx4j.dml.CTPositiveSize2D;
import org.docx4j.dml.chart.CTRelId;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.jaxb.Context;
import org.docx4j.jaxb.JaxbValidationEventHandler;
import org.docx4j.model.shapes.SvgIds;
import org.docx4j.openpackaging.parts.Part;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public final class ChartBox {

	private static final Logger log = LoggerFactory.getLogger(ChartBox.class);
	private static final String FO_NS = "http://www.w3.org/1999/XSL/Format";
	/** The Apache FOP extension namespace, for fox:alt-text. */
	private static final String FOX_NS = "http://xmlgraphics.apache.org/fop/extensions";
	private static final String SVG_NS = "http://www.w3.org/2000/svg";
	/** DrawingML (wp:extent) stores sizes in English Metric Units. */
	private static final double EMU_PER_PT = 12700;

	/**
	 * The box size in points, converted from the DrawingML extent; always positive for a box built
	 * by of.
	 */
	private final double widthPt;
	private final double heightPt;
	private final String altText;
	/** Present for an anchored (floating) chart; null for wp:inline. */
	private final Anchor anchor;
	/** The chart's svg, or null when it couldn't be drawn. */
	private Document drawing;
	/** The resolved chart reference, set when the diagram is drawn (for a png render). */
	private ChartRef chart;
	/** The chart part's file-name stem (e.g. chart1), to id-prefix the svg's ids. */
	private String chartName;

	/**
	 * The same property names that createHtml and toHtml read as string literals.
	 */
	public static final String HTML_DATA_TABLE = "docx4j.convert.out.html.chartDataTable";
	public static final String HTML_PNG = "docx4j.convert.out.html.chartAsPng";

	private ChartBox(double widthPt, double heightPt, String altText, Anchor anchor) {
		this.widthPt = widthPt;
		this.heightPt = heightPt;
		this.altText = altText;
		this.anchor = anchor;
	}

	/** The box of a <code>wp:anchor</code>/<code>wp:inline</code>, or - given a
	 * 	W3C <code>NodeIterator</code> of the drawing - the one found by
	 * 	{@link NodeIterator#nextNode() nextNode} (using the shared {@link Context#jc});
	 * 	<code>null</code> when it is neither, or has no positive extent - a chart
	 * 	then takes no space. The alt text is the drawing's descr, else its name,
	 * 	else "Chart"; DrawingML sizes in EMU (12&#160;700 per point). */
	public static ChartBox of(Object anchorOrInline) {
		// of also unmarshals a NodeIterator itself so that it can be called directly; the create
		// methods pass an object they have already unmarshalled, so this branch is skipped for
		// them.
		Object o = anchorOrInline instanceof NodeIterator
				? unmarshal((NodeIterator) anchorOrInline) : anchorOrInline;
		Anchor anchor = null;
		CTPositiveSize2D extent;
		CTNonVisualDrawingProps docPr;
		if (o instanceof Inline) {
			Inline in = (Inline) o;
			extent = in.getExtent();
			docPr = in.getDocPr();
		} else if (o instanceof Anchor) {
			anchor = (Anchor) o;
			extent = anchor.getExtent();
			docPr = anchor.getDocPr();
		} else {
			log.warn("A chart's drawing is neither wp:inline nor wp:anchor: "
					+ (o == null ? "null" : o.getClass().getName()));
			return null;
		}
		// A cx of 5486400 EMU gives 5486400 / 12700 = 432 pt. A zero or negative cx or cy gives
		// null rather than a zero-size box.
		if (extent == null || extent.getCx() <= 0 || extent.getCy() <= 0) {
			log.warn("A chart's drawing has no extent, so it takes no space");
			return null;
		}
		return new ChartBox(extent.getCx() / EMU_PER_PT, extent.getCy() / EMU_PER_PT,
				altText(docPr), anchor);
	}

	/** The drawing's descr if non-blank, else its name if non-blank, else "Chart". */
	private static String altText(CTNonVisualDrawingProps docPr) {
		if (docPr != null) {
			// A descr of "  Sales  " yields "Sales"; a whitespace-only value falls through to the
			// next choice.
			if (docPr.getDescr() != null && !docPr.getDescr().trim().isEmpty())
				return docPr.getDescr().trim();
			if (docPr.getName() != null && !docPr.getName().trim().isEmpty())
				return docPr.getName().trim();
		}
		return "Chart";
	}

	/** Unmarshal a <code>NodeIterator</code> of a drawing via the shared
	 * 	{@link Context#jc}. */
	private static Object unmarshal(NodeIterator it) {
		// Only the iterator's first node is read; an empty iterator yields null, which of then
		// logs and rejects.
		Node n = it.nextNode();
		if (n == null)
			return null;
		try {
			// A new Unmarshaller is created from the shared context on each call. Any failure is
			// logged and returned as null, so callers treat it as a drawing that is not a chart.
			Unmarshaller u = Context.jc.createUnmarshaller();
			u.setEventHandler(new JaxbValidationEventHandler());
			return XmlUtils.unwrap(u.unmarshal(n));
		} catch (Exception e) {
			log.error("Couldn't read a chart's drawing: " + e.getMessage(), e);
			return null;
		}
	}

	public double getWidthPt() {
		return widthPt;
	}

	public double getHeightPt() {
		return heightPt;
	}

	public String getAltText() {
		return altText;
	}

	/** Whether the chart is anchored (floating) rather than inline. */
	public boolean isAnchored() {
		return anchor != null;
	}

	/** XSL-FO entry point: draw, then embed the svg, sized to the box, in a
	 * 	<code>fo:instream-foreign-object</code>, with the alt text as fox:alt-text
	 * 	(an anchored chart is laid out inline, see toXslFo). */
	public static DocumentFragment createXslFo(AbstractWmlConversionContext context,
			Object anchorOrInline) {
		// Unmarshalled once here, and the same object goes to of and to draw, which needs it to
		// resolve the chart reference.
		Object o = anchorOrInline instanceof NodeIterator
				? unmarshal((NodeIterator) anchorOrInline) : anchorOrInline;
		ChartBox box = of(o);
		if (box == null)
			return null;
		// A null context gives a null host part. The draw result is ignored because toXslFo falls
		// back to an empty svg.
		box.draw(context == null ? null : context.getCurrentPart(), o);
		return box.toXslFo(context);
	}

	/** XSL-FO entry point, as above. */
	public static DocumentFragment createXslFo(AbstractWmlConversionContext context,
			NodeIterator wpInline) {
		// The cast selects the Object overload; without it this call would resolve back to this
		// method.
		return createXslFo(context, (Object) wpInline);
	}

	/** HTML entry point: draw, then embed the svg, sized to the box, with the alt
	 * 	text as role="img" + aria-label.
	 * 	Property docx4j.convert.out.html.chartDataTable additionally appends a plain
	 * 	HTML table of the chart's data (see ChartTable); docx4j.convert.out.html.chartAsPng
	 * 	embeds the chart as a PNG image instead of the svg. */
	public static DocumentFragment createHtml(AbstractWmlConversionContext context,
			Object anchorOrInline) {
		Object o = anchorOrInline instanceof NodeIterator
				? unmarshal((NodeIterator) anchorOrInline) : anchorOrInline;
		ChartBox box = of(o);
		if (box == null)
			return null;
		box.draw(context == null ? null : context.getCurrentPart(), o);
		DocumentFragment f = box.toHtml();
		// The table needs the context's part to resolve the chart, so it is added only when there
		// is a context; it is appended after the chart element in the same fragment.
		if (context != null
				&& Docx4jProperties
						.getProperty("docx4j.convert.out.html.chartDataTable", false)) {
			Element table = dataTable(f.getOwnerDocument(),
					context.getCurrentPart(), o);
			if (table != null)
				f.appendChild(table);
		}
		return f;
	}

	/** The chart's data as a plain HTML table (caption = the title, a header row,
	 * 	then the data rows). Null when there is no reference or it can't be read. */
	private static Element dataTable(Document d, Part host, Object anchor) {
		// The reference is resolved again from the host and drawing, separately from draw.
		ChartRef ref = ChartRef.of(host, anchor);
		if (ref == null)
			return null;
		ChartTable t;
		try {
			// ChartEx and classic charts are read through different readers. Any exception drops
			// the table but keeps the chart.
			t = ref.isChartEx() ? ChartTable.of(ref.readChartEx()) : ChartTable.of(ref.read());
		} catch (Exception e) {
			log.warn("Couldn't describe the chart " + ref.getName() + ": " + e.getMessage());
			return null;
		}
		Element table = d.createElement("table");
		table.setAttribute("class", "docx4j-chart-data");
		if (t.getTitle() != null) {
			Element caption = d.createElement("caption");
			caption.setTextContent(t.getTitle());
			table.appendChild(caption);
		}
		Element head = d.createElement("thead");
		// The header row is always written, even when there is no caption.
		head.appendChild(row(d, t.getHeader(), "th"));
		table.appendChild(head);
		Element body = d.createElement("tbody");
		for (List<String> r : t.getRows())
			body.appendChild(row(d, r, "td"));
		table.appendChild(body);
		return table;
	}

	/**
	 * Builds one tr with a cell per string, in list order; an empty list gives an empty row.
	 */
	private static Element row(Document d, List<String> cells, String cellName) {
		Element tr = d.createElement("tr");
		for (String c : cells) {
			Element cell = d.createElement(cellName);
			cell.setTextContent(c);
			tr.appendChild(cell);
		}
		return tr;
	}

	/** HTML entry point, as above. */
	public static DocumentFragment createHtml(AbstractWmlConversionContext context,
			NodeIterator wpInline) {
		return createHtml(context, (Object) wpInline);
	}

	/** Draw the diagram, given the host part and the <code>wp:inline</code>
	 * 	or <code>wp:anchor</code>; whether a svg was produced. */
	boolean draw(Part host, Object anchorOrInline) {
		// Resolves the chart reference from the host part and drawing, then draws through the
		// overload below.
		return draw(ChartRef.of(host, anchorOrInline));
	}

	private boolean draw(ChartRef ref) {
		// drawing is replaced on every call, so a failed redraw clears an earlier svg, while chart
		// and chartName keep their last successful values.
		drawing = ChartImages.svg(ref, widthPt, heightPt);
		if (drawing != null) {
			chart = ref;
			String name = ref.getChartPart().getPartName().getName();
			// A part name of /word/charts/chart1.xml gives chart1. Any character other than a
			// letter, digit, underscore or hyphen becomes an underscore, so the stem can be placed
			// inside XML ids.
			chartName = name.substring(name.lastIndexOf('/') + 1)
					.replace(".xml", "").replaceAll("[^A-Za-z0-9_-]", "_");
		}
		return drawing != null;
	}

	/** The box of a chart known only by reference, sized by ChartImages.getSize:
	 * 	alt text from the chart's description, else its name, else "Chart";
	 * 	<code>null</code> when it has no size. */
	public static ChartBox forChart(ChartRef chart) {
		Dimension2D size = ChartImages.getSize(chart);
		if (size == null)
			return null;
		// The same choice as altText, but taken from the reference's own description and name.
		String alt = chart.getDescription() != null && !chart.getDescription().trim().isEmpty()
				? chart.getDescription().trim()
				: (chart.getName() != null && !chart.getName().trim().isEmpty()
						? chart.getName().trim() : "Chart");
		// No anchor, so a box built from a reference always counts as inline.
		ChartBox box = new ChartBox(size.getWidth(), size.getHeight(), alt, null);
		// Unlike of, this draws at once, so the box is ready to serialise. The result isn't
		// checked; isDrawn tells whether drawing succeeded.
		box.draw(chart);
		return box;
	}

	/** Whether a svg was produced. */
	public boolean isDrawn() {
		return drawing != null;
	}

	public DocumentFragment toXslFo(AbstractWmlConversionContext context) {
		Document d = XmlUtils.getNewDocumentBuilder().newDocument();
		Element ifo = d.createElementNS(FO_NS, "fo:instream-foreign-object");
		d.appendChild(ifo);
		// Scale the svg to the box.
		ifo.setAttribute("content-width", length(widthPt) + "pt");
		ifo.setAttribute("content-height", length(heightPt) + "pt");
		ifo.setAttribute("scaling", "non-uniform");
		ifo.setAttributeNS(FOX_NS, "fox:alt-text", altText);
		// The drawn svg is deep-copied into this document. Without a drawing, an empty svg of the
		// same size is used, so the box still reserves its space.
		ifo.appendChild(drawing != null ? d.importNode(drawing.getDocumentElement(),
				true) : svg(d, length(widthPt) + "pt", length(heightPt) + "pt"));
		// docx4j writes no floating-placement hints for fo:instream-foreign-object: an anchored chart is laid out inline.
		// The root is moved from the document into the fragment; the fragment's owner document is
		// still d.
		DocumentFragment f = d.createDocumentFragment();
		f.appendChild(d.getDocumentElement());
		return f;
	}

	public DocumentFragment toHtml() {
		// Converts points to CSS pixels at 96 per 72: a 432 pt width gives 576, rounded to a whole
		// pixel.
		return toHtml(Long.toString(Math.round(widthPt * 96 / 72)),
				Long.toString(Math.round(heightPt * 96 / 72)));
	}

	/** As above, the chart sized to w and h; an empty svg when it wasn't drawn. */
	public DocumentFragment toHtml(String w, String h) {
		Document d = XmlUtils.getNewDocumentBuilder().newDocument();
		Element e = null;
		// A PNG is tried only for a drawn chart with the property switched on. A null from png
		// falls through to the svg below.
		if (drawing != null && Docx4jProperties
				.getProperty("docx4j.convert.out.html.chartAsPng", false))
			e = png(d, w, h);
		if (e == null && drawing != null) {
			e = (Element) d.importNode(drawing.getDocumentElement(), true);
			e.setAttribute("width", w);
			e.setAttribute("height", h);
			// Prefixing with docx4j-, the chart stem and a hyphen keeps ids distinct when several
			// charts share one HTML page. chartName is set whenever drawing is, so the prefix
			// never contains null.
			prefixIds(e, "docx4j-" + chartName + "-");
		}
		if (e == null)
			e = svg(d, w, h);
		// <img> carries its text in alt, other elements get role="img" and an aria-label.
		boolean img = "img".equals(e.getNodeName());
		if (!img)
			e.setAttribute("role", "img");
		e.setAttribute(img ? "alt" : "aria-label", altText);
		d.appendChild(e);
		DocumentFragment f = d.createDocumentFragment();
		f.appendChild(d.getDocumentElement());
		return f;
	}

	/** The chart rasterised at 192 dpi and embedded as a PNG data URI.
	 * 	Null when the rendering fails - the caller keeps the vector. */
	private Element png(Document d, String w, String h) {
		// Rendered from the reference stored by draw at 192 dpi, twice the 96 per inch used for
		// the HTML size. The img's width and height stay at the box's pixel size.
		BufferedImage image = ChartImages.image(chart, widthPt, heightPt, 192);
		if (image == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			log.warn("Couldn't write the chart " + chart.getName() + " as PNG: " + e.getMessage());
			return null;
		}
		Element img = d.createElement("img");
		// The PNG bytes are inlined as base64, so the HTML needs no separate image file.
		img.setAttribute("src", "data:image/png;base64," + Base64.getEncoder()
				.encodeToString(out.toByteArray()));
		img.setAttribute("width", w);
		img.setAttribute("height", h);
		return img;
	}

	/** Prefix a svg's ids (and the references to them), see SvgIds. */
	private static void prefixIds(Element svg, String prefix) {
		SvgIds.prefix(svg, prefix);
	}

	private Element svg(Document d, String width, String height) {
		Element svg = d.createElementNS(SVG_NS, "svg");
		svg.setAttribute("width", width);
		svg.setAttribute("height", height);
		// The viewBox is in points, while width and height are in the caller's units.
		svg.setAttribute("viewBox", "0 0 " + length(widthPt) + " " + length(heightPt));
		return svg;
	}

	/** A compact point value. */
	private static String length(double v) {
		// Locale.ROOT keeps a dot as the decimal separator whatever the default locale. 12.50
		// becomes 12.5, and 10.00 becomes 10, not 1, because the loop stops once the dot is gone.
		String s = String.format(Locale.ROOT, "%.2f", v);
		while (s.contains(".") && (s.endsWith("0") || s.endsWith(".")))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/** Whether <code>o</code> is a chart reference - the classic chart's CTRelId
	 * 	or chartEx's own, differently-namespaced CTRelId. */
	public static boolean isChartReference(Object o) {
		// A JAXBElement wrapper is unwrapped first, so both wrapped and bare references are
		// recognised.
		if (o instanceof JAXBElement)
			o = ((JAXBElement<?>) o).getValue();
		return o instanceof CTRelId
				|| o instanceof org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTRelId;
	}
}
