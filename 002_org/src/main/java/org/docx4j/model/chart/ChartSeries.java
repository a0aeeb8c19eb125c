package org.docx4j.model.chart;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.docx4j.XmlUtils;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.chart.CTAxDataSource;
import org.docx4j.dml.chart.CTBoolean;
import org.docx4j.dml.chart.CTDLbls;
import org.docx4j.dml.chart.CTDPt;
import org.docx4j.dml.chart.CTExtension;
import org.docx4j.dml.chart.CTExtensionList;
import org.docx4j.dml.chart.CTMarker;
import org.docx4j.dml.chart.CTNumDataSource;
import org.docx4j.dml.chart.CTSerTx;
import org.docx4j.dml.chart.CTUnsignedInt;
import org.docx4j.model.color.ThemeColors;
import org.w3c.dom.Element;

/**
 * A single series: the data itself hung under one set of look-and-feel elements.
 *
 * <p>All six data references funnel into the one {@link ChartData}, so every getter
 * here is group-agnostic - a line series and a bubble series differ only in which references
 * are present. The source series object is kept so a caller can get at anything this model
 * does not.
 */
public final class ChartSeries {

	/** The extension URI under which a series' stable id is stored. */
	private static final String UNIQUE_ID_URI = "{C3380CC4-5D6E-409C-BE32-E72D297353CC}";

	long idx;
	long order;
	ChartData name;
	/** The name to show: the text cache, else {@code Series<idx+1>}. */
	String shownName;

	ChartData categories;
	ChartData values;
	ChartData xValues;
	ChartData yValues;
	ChartData bubbleSizes;

	boolean hidden;
	/** The stable id from the extension list, or {@code null}. */
	String uniqueId;

	ChartFill fill;
	ChartFill line;
	/** Fill overrides for individual points, by point index. */
	Map<Integer, ChartFill> pointFills = Collections.emptyMap();

	Boolean smooth;
	Boolean invertIfNegative;
	Long explosion;
	/** The marker symbol, or {@code null}. */
	String marker;

	ChartDataLabels dataLabels;

	private final Object source;

	private ChartSeries(Object source) {
		this.source = source;
	}

	/**
	 * Reads any series type by reflection: the series classes share getter names, so the
	 * same handful of getters is tried on each, and a getter a type lacks yields {@code null}.
	 */
	static ChartSeries of(Object ser, boolean hidden, CTDLbls groupLabels, ChartGroup.Kind kind, String grouping, ThemeColors theme) {
		ChartSeries s = new ChartSeries(ser);
		s.hidden = hidden;
		// A getter the series type lacks yields null through get, and the unsigned value is then
		// null too.
		Long idx = Vals.unsigned((CTUnsignedInt) get(ser, "getIdx"));
		Long order = Vals.unsigned((CTUnsignedInt) get(ser, "getOrder"));
		// A missing idx becomes 0, so a series without one is shown as "Series1".
		s.idx = idx == null ? 0 : idx;
		// A missing order falls back to idx, so drawing then follows index order.
		s.order = order == null ? s.idx : order;

		s.name = ChartData.of((CTSerTx) get(ser, "getTx"));
		String named = s.name == null ? null : s.name.getText(0);
		// Shown names are one-based: idx 2 with no cached text gives "Series3".
		s.shownName = named != null ? named : "Series" + (s.idx + 1);

		s.categories = ChartData.of((CTAxDataSource) get(ser, "getCat"));
		s.values = ChartData.of((CTNumDataSource) get(ser, "getVal"));
		s.xValues = ChartData.of((CTAxDataSource) get(ser, "getXVal"));
		s.yValues = ChartData.of((CTNumDataSource) get(ser, "getYVal"));
		s.bubbleSizes = ChartData.of((CTNumDataSource) get(ser, "getBubbleSize"));

		CTShapeProperties spPr = (CTShapeProperties) get(ser, "getSpPr");
		s.fill = ChartFill.fill(spPr, theme);
		s.line = ChartFill.line(spPr, theme);

		// The reflective result is cast without a check; series types that lack getDPt yield null
		// and keep the shared empty map.
		List<CTDPt> dPts = (List<CTDPt>) get(ser, "getDPt");
		if (dPts != null && !dPts.isEmpty()) {
			// The TreeMap keeps point overrides in ascending point order, and a repeated index
			// keeps the last entry.
			Map<Integer, ChartFill> m = new TreeMap<>();
			for (CTDPt pt : dPts) {
				// Points with no idx are skipped, since there is no point to attach their fill to.
				if (pt.getIdx() != null) {
					// The unsigned index is narrowed to int, so values above Integer.MAX_VALUE
					// wrap around.
					m.put((int) pt.getIdx().getVal(), ChartFill.fill(pt.getSpPr(), theme));
				}
			}
			s.pointFills = Collections.unmodifiableMap(m);
		}

		s.smooth = Vals.bool((CTBoolean) get(ser, "getSmooth"));
		s.invertIfNegative = Vals.bool((CTBoolean) get(ser, "getInvertIfNegative"));
		s.explosion = Vals.unsigned((CTUnsignedInt) get(ser, "getExplosion"));
		CTMarker m = (CTMarker) get(ser, "getMarker");
		s.marker = m == null ? null : Vals.str(m.getSymbol());

		// The group-level labels go in alongside the series' own, so the result reflects both.
		s.dataLabels = ChartDataLabels.of(groupLabels, (CTDLbls) get(ser, "getDLbls"), kind, grouping);
		s.uniqueId = uniqueId((CTExtensionList) get(ser, "getExtLst"));
		return s;
	}

	/**
	 * Hunt for the unique-id extension. {@code CTExtension.any} may hold either a raw DOM
	 * element or a bound bean, so accept both.
	 */
	private static String uniqueId(CTExtensionList extLst) {
		if (extLst == null) {
			return null;
		}
		for (CTExtension e : extLst.getExt()) {
			// The URI is compared without regard to case, so lower-case hex braces match as well.
			if (!UNIQUE_ID_URI.equalsIgnoreCase(e.getUri())) {
				continue;
			}
			for (Object o : e.getAny()) {
				// Values bound through JAXB may arrive wrapped in a JAXBElement, so they are
				// unwrapped before the type check.
				Object u = XmlUtils.unwrap(o);
				// A raw DOM element counts only when its local name is uniqueId; its val attribute
				// is returned as is.
				if (u instanceof Element && "uniqueId".equals(((Element) u).getLocalName())) {
					return ((Element) u).getAttribute("val");
				}
				// Otherwise a bound bean is expected to expose its id through getVal; non-String
				// results are ignored and the search goes on.
				Object v = get(u, "getVal");
				if (v instanceof String) {
					return (String) v;
				}
			}
		}
		return null;
	}

	/** Calls a no-argument getter reflectively; {@code null} when the object or getter is absent or the call fails. */
	static Object get(Object o, String getter) {
		if (o == null) {
			return null;
		}
		try {
			// getMethod finds only public methods, so a getter that is not public also yields
			// null.
			return o.getClass().getMethod(getter).invoke(o);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/** The zero-based series index. */
	public long getIdx() {
		return idx;
	}

	/** The draw-order index; defaults to {@link #getIdx()} when absent. */
	public long getOrder() {
		return order;
	}

	/** The series name reference, or {@code null}. */
	public ChartData getName() {
		return name;
	}

	/** The name to show: the {@linkplain #getName() name} cache when present, else {@code SeriesN}. */
	public String getShownName() {
		return shownName;
	}

	/** The {@code c:cat} categories, or {@code null}. */
	public ChartData getCategories() {
		return categories;
	}

	/** The {@code c:val} values, or {@code null}. */
	public ChartData getValues() {
		return values;
	}

	/** The {@code c:xVal} x values, or {@code null}. */
	public ChartData getXValues() {
		return xValues;
	}

	/** The {@code c:yVal} y values, or {@code null}. */
	public ChartData getYValues() {
		return yValues;
	}

	/** The {@code c:bubbleSize} sizes, or {@code null}. */
	public ChartData getBubbleSizes() {
		return bubbleSizes;
	}

	/** Whether the series is hidden. */
	public boolean isHidden() {
		return hidden;
	}

	/** The stable {@code uniqueId}, or {@code null}. */
	public String getUniqueId() {
		return uniqueId;
	}

	/** The series fill, or {@code null}. */
	public ChartFill getFill() {
		return fill;
	}

	/** The series line or outline, or {@code null}. */
	public ChartFill getLine() {
		return line;
	}

	/** Per-point fill overrides, keyed by point index. Read-only, possibly empty. */
	public Map<Integer, ChartFill> getPointFills() {
		return pointFills;
	}

	/** Whether the line is smoothed, or {@code null}. */
	public Boolean getSmooth() {
		return smooth;
	}

	/** Whether negative values invert their fill, or {@code null}. */
	public Boolean getInvertIfNegative() {
		return invertIfNegative;
	}

	/** The percent of a pie radius to offset every slice, or {@code null}. */
	public Long getExplosion() {
		return explosion;
	}

	/** The marker symbol, or {@code null}. */
	public String getMarker() {
		return marker;
	}

	/** The data labels in force for the series, from its own and the group's, or {@code null}. */
	public ChartDataLabels getDataLabels() {
		return dataLabels;
	}

	/** The source series object this was read from. */
	public Object getSource() {
		return source;
	}
}
