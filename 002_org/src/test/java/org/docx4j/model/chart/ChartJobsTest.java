/*
 * Runs the chart code end to end on packages built in memory. ChartCreator places a chart in a
 * Word paragraph, a worksheet or a slide, and Charts finds ChartRef handles in a package.
 * ChartModel, ChartTable, ChartDescription and ChartExModel read and describe a chart,
 * ChartDataEditor and ChartSettings change it, and ChartImages and ChartBox render it. Most tests
 * start from the same sales definition, so the expected numbers trace back to it; the last few
 * read chart XML built by small string helpers instead of a package.
 */
package org.docx4j.model.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.docx4j.XmlUtils;
import org.docx4j.com.microsoft.schemas.office.drawing.x2012.chartStyle.CTColorStyle;
import org.docx4j.dml.CTSchemeColor;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart;
import org.dorlafen.model.AreaRef;
import org.dorlafen.model.CellRef;
import org.dorlafen.model.SheetCells;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;

/** The chart jobs, each through the project's own classes, on documents built in code. */
class ChartJobsTest {

	/**
	 * Three categories, Q1 to Q3, and two series, North 1, 2, 3 and South 4, 5, 6; as a table this
	 * takes a header row and three data rows over three columns.
	 */
	private static ChartDefinition sales() {
		return ChartDefinition.of(ChartType.COLUMN_CLUSTERED)
				.categories("Q1", "Q2", "Q3")
				.series("North", 1, 2, 3)
				.series("South", 4, 5, 6)
				.title("Sales");
	}

	private static WorksheetPart sheet(SpreadsheetMLPackage pkg) throws Exception {
		return pkg.createWorksheetPart(new PartName("/xl/worksheets/sheet1.xml"), "Data", 1);
	}

	@Test
	void createsFindsReadsAndDescribesAChartInAWordDocument() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		// Each test seeds its own Random, so whatever the creator draws from it repeats from run
		// to run.
		ChartRef made = new ChartCreator(new Random(1)).inNewParagraph(pkg, sales());

		// The package round-trips through its zip form and the chart is found again.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pkg.save(out);
		// Reloading from the saved bytes checks that the chart survives serialisation, not only
		// the objects in memory.
		OpcPackage reloaded = OpcPackage.load(new ByteArrayInputStream(out.toByteArray()));
		List<ChartRef> found = Charts.in(reloaded);
		assertEquals(1, found.size());
		ChartRef ref = found.get(0);
		assertEquals(made.getWidth(), ref.getWidth());

		ChartModel m = ref.read();
		assertEquals("Sales", m.getTitle().getText());
		assertEquals(2, m.getGroups().get(0).getSeries().size());
		assertEquals(2, m.getAxes().size());
		// The first axis is the category axis and the second the value axis, as the settings test
		// also relies on.
		assertEquals(ChartAxis.Kind.CATEGORY, m.getAxes().get(0).getKind());
		assertTrue(m.toJson().startsWith("{") && m.toJson().contains("\"title\":{\"text\":\"Sales\""));

		ChartDescription d = ChartDescription.of(m);
		assertTrue(d.getNote().startsWith("[chart: clustered column"), d.getNote());
		assertTrue(d.toJson().startsWith("{"));

		ChartTable t = ChartTable.of(m);
		// Each row holds one category and then one value per series: row 2 is Q3 with North's 3
		// and South's 6.
		assertEquals(Arrays.asList("Q3", "3", "6"), t.getRows().get(2));

		// The embedded workbook holds the data the chart caches.
		Chart chart = (Chart) ref.getChartPart();
		EmbeddedPackagePart wb = null;
		// Walks the chart part's relationships and keeps the last embedded package part; with
		// none, wb stays null and the extract below throws a NullPointerException.
		for (org.docx4j.relationships.Relationship r : chart.getRelationshipsPart().getRelationships().getRelationship()) {
			if (chart.getRelationshipsPart().getPart(r) instanceof EmbeddedPackagePart)
				wb = (EmbeddedPackagePart) chart.getRelationshipsPart().getPart(r);
		}
		SheetCells cells = SheetCells.of((SpreadsheetMLPackage) wb.extractPackage(), "Sheet1");
		// Cell (3, 1) holds the series name South and cell (3, 4) its Q3 value 6, so a name and
		// its values share the index 3.
		assertEquals("South", cells.getText(cells.getCell(3, 1)));
		assertEquals("6", cells.getText(cells.getCell(3, 4)));
	}

	@Test
	void editsAChartsDataAndItsWorkbook() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		ChartRef ref = new ChartCreator(new Random(2)).inNewParagraph(pkg, sales());
		Chart chart = (Chart) ref.getChartPart();
		// The changes are checked only after the try block has closed the editor.
		try (ChartDataEditor e = ChartDataEditor.of(chart)) {
			ChartSeries north = e.getSeries().get(0);
			// Index 1 is Q2, so North's 2 becomes 20.
			e.setValue(north, 1, 20);
			e.addCategory("Q4", 7d, 8d);
			// Q4 gives North 7 and South 8; East needs four values, one per category now present,
			// leaving three series of four points each.
			e.addSeries("East", 9d, 9d, 9d, 9d);
		}
		ChartModel m = ChartModel.read(chart, null);
		assertEquals(3, m.getGroups().get(0).getSeries().size());
		assertEquals(Double.valueOf(20), m.getGroups().get(0).getSeries().get(0).getValues().getNumber(1));
		assertEquals(4, m.getGroups().get(0).getSeries().get(0).getValues().size());
		// The edit reached the embedded workbook too.
		try (ChartDataEditor again = ChartDataEditor.of(chart)) {
			assertEquals(3, again.getSeries().size());
		}
	}

	@Test
	void createsChartsInASheetFromCellsAndDeletesOne() throws Exception {
		SpreadsheetMLPackage pkg = SpreadsheetMLPackage.createPackage();
		WorksheetPart ws = sheet(pkg);
		ChartCreator creator = new ChartCreator(new Random(3));
		// The sales table is written into the sheet from CellRef (1, 1) along with the chart.
		ChartRef first = creator.inSheet(ws, sales(), new CellRef(null, 1, 1), null);
		assertNotNull(first);
		// The written data is a table, and a chart of those cells can be made from them.
		ChartRef second = creator.fromCells(ws, AreaRef.parse("A1:C4"), ChartType.LINE, AreaRef.parse("A20:H35"));
		assertEquals(2, Charts.in(pkg).size());
		// Three values, one for each data row 2 to 4.
		assertEquals(3, second.read().getGroups().get(0).getSeries().get(0).getValues().size());
		// An xdr two-cell anchor has no extent: its size comes from the columns and rows.
		assertNotNull(ChartImages.getSize(second));
		// Deleting the first chart leaves only the line chart for Charts.in to find.
		ChartCreator.delete(first);
		assertEquals(1, Charts.in(pkg).size());
	}

	@Test
	void createsAChartInASlide() throws Exception {
		PresentationMLPackage pkg = PresentationMLPackage.createPackage();
		SlidePart slide = PresentationMLPackage.createSlidePart(pkg.getMainPresentationPart(),
				(org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart) pkg.getParts().get(new PartName("/ppt/slideLayouts/slideLayout1.xml")), new PartName("/ppt/slides/slide1.xml"));
		// The frame is placed at 0, 0 with width 5486400 and height 3200400; ChartRef.of on that
		// frame reports the same width.
		Object frame = new ChartCreator(new Random(4)).inSlide(slide, sales(), 0, 0, 5486400, 3200400);
		ChartRef ref = ChartRef.of(slide, frame);
		assertNotNull(ref);
		assertEquals(Long.valueOf(5486400), ref.getWidth());
		assertEquals(1, Charts.in(pkg).size());
	}

	@Test
	void appliesChartSettingsAndPicksSeriesColours() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		Chart chart = (Chart) new ChartCreator(new Random(5)).inNewParagraph(pkg, sales()).getChartPart();
		ChartSettings.setTitle(chart, "Revenue");
		ChartSettings.setLegend(chart, LegendPosition.TOP);
		ChartSettings.setAxisTitle(chart, ChartSettings.Axis.VALUE, "EUR");
		ChartSettings.setNumberFormat(chart, ChartSettings.Axis.VALUE, "0.0");
		ChartSettings.setDataLabels(chart, true);
		ChartModel m = ChartModel.read(chart, null);
		assertEquals("Revenue", m.getTitle().getText());
		// LegendPosition.TOP reads back as the position code t.
		assertEquals("t", m.getLegend().getPosition());
		assertEquals("EUR", m.getAxes().get(1).getTitle().getText());
		// Axis index 1 is the value axis, where the title and the number format were set.
		assertEquals("0.0", m.getAxes().get(1).getNumberFormat());
		ChartSettings.removeLegend(chart);
		assertNull(ChartModel.read(chart, null).getLegend());

		// Series index 7 of a six-colour cycle takes accent2 again, with the second variation's transforms.
		CTColorStyle style = ChartColorStyles.of(chart);
		Object seventh = ChartColorStyles.automatic(style, 7);
		assertEquals("accent2", ((CTSchemeColor) seventh).getVal().value());
		assertFalse(((CTSchemeColor) seventh).getEGColorTransform().isEmpty());
	}

	@Test
	void drawsAChartThroughTheRendererAndAsABox() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		ChartRef ref = new ChartCreator(new Random(6)).inNewParagraph(pkg, sales());
		Document svg = ChartImages.toSvg(ref);
		assertEquals("svg", svg.getDocumentElement().getLocalName());
		byte[] png = ChartImages.toPng(ref, 96);
		// 0x89 is the first byte of the PNG file signature.
		assertEquals((byte) 0x89, png[0]);
		DocumentFragment html = ChartBox.forChart(ref).toHtml();
		assertNotNull(html.getFirstChild());
		DocumentFragment fo = ChartBox.forChart(ref).toXslFo(null);
		// For XSL-FO the chart comes wrapped in an instream-foreign-object, the fragment's first
		// child.
		assertEquals("instream-foreign-object", fo.getFirstChild().getLocalName());
	}

	@Test
	void refusesDataOverAFullCell() throws Exception {
		SpreadsheetMLPackage pkg = SpreadsheetMLPackage.createPackage();
		WorksheetPart ws = sheet(pkg);
		// A number at cell (2, 2) lies inside the area the sales table would fill from (1, 1), so
		// inSheet throws IllegalStateException and leaves no chart behind.
		new SheetCells(pkg, ws, "Data").setNumber(2, 2, 1);
		assertThrows(IllegalStateException.class,
				() -> new ChartCreator(new Random(7)).inSheet(ws, sales(), new CellRef(null, 1, 1), null));
		assertTrue(Charts.in(pkg).isEmpty());
	}

	@Test
	void readsAChartexChartToItsModelTableAndJson() throws Exception {
		// One data block, id 0, holds a two-point string category dimension, A and B, and numeric
		// values 5 and 7; the funnel series refers to it with dataId 0.
		String cx = "<cx:chartSpace xmlns:cx=\"http://schemas.microsoft.com/office/drawing/2014/chartex\">"
				+ "<cx:chartData><cx:data id=\"0\">"
				+ "<cx:strDim type=\"cat\"><cx:f>Sheet1!$A$2:$A$3</cx:f><cx:lvl ptCount=\"2\"><cx:pt idx=\"0\">A</cx:pt><cx:pt idx=\"1\">B</cx:pt></cx:lvl></cx:strDim>"
				+ "<cx:numDim type=\"val\"><cx:f>Sheet1!$B$2:$B$3</cx:f><cx:lvl ptCount=\"2\"><cx:pt idx=\"0\">5</cx:pt><cx:pt idx=\"1\">7</cx:pt></cx:lvl></cx:numDim>"
				+ "</cx:data></cx:chartData>"
				+ "<cx:chart><cx:title><cx:tx><cx:txData><cx:v>Funnel</cx:v></cx:txData></cx:tx></cx:title>"
				+ "<cx:plotArea><cx:plotAreaRegion><cx:series layoutId=\"funnel\"><cx:tx><cx:txData><cx:v>Stages</cx:v></cx:txData></cx:tx>"
				+ "<cx:dataId val=\"0\"/></cx:series></cx:plotAreaRegion></cx:plotArea></cx:chart></cx:chartSpace>";
		org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTChartSpace cs =
				(org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTChartSpace) XmlUtils.unwrap(XmlUtils.unmarshalString(cx));
		ChartExModel m = ChartExModel.read(cs);
		assertEquals("Funnel", m.getShownTitle());
		assertEquals("funnel", m.getSeries().get(0).getLayout());
		assertTrue(m.toJson().contains("\"chartex\":true"));
		// Row 1 is the second point: category B with value 7.
		assertEquals(Arrays.asList("B", "7"), ChartTable.of(m).getRows().get(1));
		assertTrue(ChartDescription.of(m).getNote().startsWith("[chart: "));
	}

	/**
	 * Wraps plot-area markup in a minimal chartSpace and reads it with a null second argument.
	 */
	private static ChartModel scatter(String plotArea) throws Exception {
		return ChartModel.read((org.docx4j.dml.chart.CTChartSpace) XmlUtils.unwrap(XmlUtils.unmarshalString(
				"<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:chart><c:plotArea>"
				+ plotArea + "</c:plotArea></c:chart></c:chartSpace>")), null);
	}

	/**
	 * Builds a one-point series named S plus its index, with idx and order equal; a null x leaves
	 * out xVal entirely.
	 */
	private static String ser(int idx, String x, String y) {
		return "<c:ser><c:idx val=\"" + idx + "\"/><c:order val=\"" + idx + "\"/><c:tx><c:v>S" + idx + "</c:v></c:tx>"
				+ (x == null ? "" : "<c:xVal><c:numRef><c:numCache><c:ptCount val=\"1\"/><c:pt idx=\"0\"><c:v>" + x + "</c:v></c:pt></c:numCache></c:numRef></c:xVal>")
				+ "<c:yVal><c:numRef><c:numCache><c:ptCount val=\"1\"/><c:pt idx=\"0\"><c:v>" + y + "</c:v></c:pt></c:numCache></c:numRef></c:yVal></c:ser>";
	}

	/**
	 * Builds a value axis with an id, a position code, a rich-text title and the id of the axis it
	 * crosses.
	 */
	private static String valAx(int id, int cross, String pos, String title) {
		return "<c:valAx><c:axId val=\"" + id + "\"/><c:scaling/><c:delete val=\"0\"/><c:axPos val=\"" + pos + "\"/>"
				+ "<c:title><c:tx><c:rich><a:bodyPr xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"/>"
				+ "<a:p xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><a:r><a:t>" + title + "</a:t></a:r></a:p></c:rich></c:tx></c:title>"
				+ "<c:crossAx val=\"" + cross + "\"/></c:valAx>";
	}

	@Test
	void describesAScatterWhoseSecondGroupSharesTheXAxis() throws Exception {
		// Both groups use axis 1, titled X at the bottom; the first plots against Y on the left
		// and the second against Y2 on the right, so S1 is named as the secondary-axis series.
		ChartModel m = scatter("<c:scatterChart>" + ser(0, "1", "2") + "<c:axId val=\"1\"/><c:axId val=\"2\"/></c:scatterChart>"
				+ "<c:scatterChart>" + ser(1, "1", "3") + "<c:axId val=\"1\"/><c:axId val=\"3\"/></c:scatterChart>"
				+ valAx(1, 2, "b", "X") + valAx(2, 1, "l", "Y") + valAx(3, 1, "r", "Y2"));
		assertEquals("[chart: scatter and scatter; x axis: X; y axis: Y; secondary y axis: Y2; secondary axis: S1]",
				ChartDescription.of(m).getNote());
	}

	@Test
	void tablesAnXyChartWhoseFirstSeriesHasNoX() throws Exception {
		ChartModel m = scatter("<c:scatterChart>" + ser(0, null, "2") + ser(1, "5", "3") + ser(2, "5", "4")
				+ "<c:axId val=\"1\"/><c:axId val=\"2\"/></c:scatterChart>");
		// The first series' missing x shows as 1; each series then adds an x, y pair to the row:
		// 1, 2, then 5, 3, then 5, 4.
		assertEquals(Arrays.asList("1", "2", "5", "3", "5", "4"), ChartTable.of(m).getRows().get(0));
	}

	@Test
	void fallbackColoursKeepSixSeriesPlainAndSpreadTwelve() {
		// With six series, index 5 stays plain; with twelve, index 6 carries a tint as its first
		// transform.
		assertTrue(((CTSchemeColor) ChartColorStyles.automatic(5, 6)).getEGColorTransform().isEmpty());
		assertEquals("tint", ((CTSchemeColor) ChartColorStyles.automatic(6, 12)).getEGColorTransform().get(0).getName().getLocalPart());
	}

	@Test
	void recognisesAChartBehindAnAnchorOnly() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		new ChartCreator(new Random(8)).inNewParagraph(pkg, sales());
		org.docx4j.wml.P p = (org.docx4j.wml.P) pkg.getMainDocumentPart().getContent().get(0);
		// Takes the drawing from the first run of the first paragraph that inNewParagraph added.
		org.docx4j.wml.Drawing drawing = (org.docx4j.wml.Drawing) XmlUtils.unwrap(((org.docx4j.wml.R) p.getContent().get(0)).getContent().get(0));
		Object inline = drawing.getAnchorOrInline().get(0);
		ChartRef ref = ChartRef.of(pkg.getMainDocumentPart(), inline);
		// inNewParagraph names this chart Chart 1, and it is a classic chart rather than chartex.
		assertEquals("Chart 1", ref.getName());
		assertFalse(ref.isChartEx());
		// A picture's anchor, or a chart anchor read against a part without the relationship, is no chart.
		assertNull(ChartRef.of(pkg.getMainDocumentPart(), new org.docx4j.dml.wordprocessingDrawing.Inline()));
		assertNull(ChartRef.of(pkg.getMainDocumentPart().getStyleDefinitionsPart(), inline));
	}
}
