package org.docx4j.model.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.docx4j.XmlUtils;
import org.docx4j.com.microsoft.schemas.office.drawing.x2012.chart.CTFormulaRef;
import org.docx4j.com.microsoft.schemas.office.drawing.x2012.chart.CTFullRef;
import org.docx4j.dml.chart.CTAxDataSource;
import org.docx4j.dml.chart.CTExtension;
import org.docx4j.dml.chart.CTExtensionList;
import org.docx4j.dml.chart.CTLvl;
import org.docx4j.dml.chart.CTMultiLvlStrData;
import org.docx4j.dml.chart.CTMultiLvlStrRef;
import org.docx4j.dml.chart.CTNumData;
import org.docx4j.dml.chart.CTNumDataSource;
import org.docx4j.dml.chart.CTNumRef;
import org.docx4j.dml.chart.CTNumVal;
import org.docx4j.dml.chart.CTSerTx;
import org.docx4j.dml.chart.CTStrData;
import org.docx4j.dml.chart.CTStrRef;
import org.docx4j.dml.chart.CTStrVal;

/**
 * One data reference of a chart series: a category list
 * ({@code <c:cat>}), a value list ({@code <c:val>}) or a series name
 * ({@code <c:tx>}).
 *
 * <p>The cached points are kept as levels of {@code idx -> text}.</p>
 * <ul>
 *   <li>The single-level kinds have exactly one level.</li>
 *   <li>A multi-level reference has one level per cached {@code c:lvl}.</li>
 * </ul>
 */
public final class ChartData
{
	/** What the source is. */
	public enum Kind {
		NUMBER_REFERENCE, NUMBER_LITERAL, STRING_REFERENCE, STRING_LITERAL, MULTI_LEVEL_REFERENCE, TEXT
	}


	private final Kind                          kind;
	private final String                        reference;
	private       String                        fullReference;
	private final Long                          count;
	private final String                        formatCode;
	private final List<Map<Integer, String>>    levels;
	private final Map<Integer, String>          pointFormats;
	private final Object                        source;

	private ChartData(Kind kind, String ref, Long count, String fmt, List<Map<Integer, String>> levels, Map<Integer, String> pointFormats, Object src)
	{
		this.kind         = kind;
		this.reference    = ref;
		this.count        = count;
		this.formatCode   = fmt;
		this.levels       = levels;
		this.pointFormats = pointFormats;
		this.source       = src;
	}

	/**
	 * The data of one {@code c:cat} — unlike {@code c:val}, a category axis
	 * reference may also be multi-level.
	 */
	static ChartData of(CTAxDataSource src)
	{
		if (src == null) return null;
		// The multi-level reference is checked first, so a c:cat carrying it is read as
		// multi-level even if a flat reference is also present.
		if (src.getMultiLvlStrRef() != null) return of(src.getMultiLvlStrRef());
		if (src.getNumRef()   != null) return of(src.getNumRef());
		// A literal has no sheet formula, so the reference stays null and the literal element
		// itself is kept as the source.
		if (src.getNumLit()   != null) return numbers(Kind.NUMBER_LITERAL, null, src.getNumLit(), src.getNumLit());
		if (src.getStrRef()   != null) return of(src.getStrRef());
		if (src.getStrLit()   != null) return strings(Kind.STRING_LITERAL, null, src.getStrLit(), src.getStrLit());
		return null;
	}

	/** The data of one {@code c:val}. */
	static ChartData of(CTNumDataSource src)
	{
		if (src == null) return null;
		if (src.getNumRef() != null) return of(src.getNumRef());
		if (src.getNumLit() != null) return numbers(Kind.NUMBER_LITERAL, null, src.getNumLit(), src.getNumLit());
		return null;
	}

	/** The text of one {@code c:tx} (a series name). */
	static ChartData of(CTSerTx tx)
	{
		if (tx == null) return null;
		if (tx.getStrRef() != null) return of(tx.getStrRef());
		if (tx.getV()      != null)
		{
			Map<Integer, String> one = new TreeMap<>();
			one.put(0, tx.getV());
			// A plain-text name is one point at index 0, with a count of 1 and no format.
			return new ChartData(Kind.TEXT, null, 1L, null, Collections.singletonList(Collections.unmodifiableMap(one)), Collections.emptyMap(), tx);
		}
		return null;
	}

	static ChartData of(CTStrRef ref)
	{
		return withExtensions(
			strings(Kind.STRING_REFERENCE, ref.getF(), ref.getStrCache(), ref),
			ref.getF(),
			ref.getExtLst());
	}

	static ChartData of(CTNumRef ref)
	{
		return withExtensions(
			numbers(Kind.NUMBER_REFERENCE, ref.getF(), ref.getNumCache(), ref),
			ref.getF(),
			ref.getExtLst());
	}

	/**
	 * Reads the full-reference and formula-reference extensions; the formula
	 * reference stands in where the element itself has no formula.
	 */
	private static ChartData withExtensions(ChartData d, String f, CTExtensionList extLst)
	{
		// Without an extension list, the data read from the element is returned unchanged.
		if (extLst == null) return d;

		String formulaRef = null;
		for (CTExtension e : extLst.getExt())
		{
			for (Object o : e.getAny())
			{
				Object u = XmlUtils.unwrap(o);
				if (u instanceof CTFullRef)
				{
					// Where several full-reference extensions occur, the last one read wins.
					d.fullReference = ((CTFullRef) u).getSqref();
				}
				else if (u instanceof CTFormulaRef)
				{
					formulaRef = ((CTFormulaRef) u).getSqref();
				}
			}
		}

		// The formula-reference extension replaces the reference only when the element's own
		// formula is null; an element formula is never overridden.
		if (f == null && formulaRef != null)
		{
			// The reference field is final, so a copy is built to carry the replacement; it shares
			// the levels, formats and source of d.
			ChartData r = new ChartData(
				d.kind, formulaRef, d.count, d.formatCode, d.levels, d.pointFormats, d.source);
			// The constructor leaves fullReference unset, so it is copied across by hand.
			r.fullReference = d.fullReference;
			return r;
		}
		return d;
	}

	static ChartData of(CTMultiLvlStrRef ref)
	{
		return withExtensions(multiLevel(ref), ref.getF(), ref.getExtLst());
	}

	private static ChartData multiLevel(CTMultiLvlStrRef ref)
	{
		CTMultiLvlStrData cache = ref.getMultiLvlStrCache();

		List<Map<Integer, String>> levels = new ArrayList<>();
		Long count = null;
		if (cache != null)
		{
			// The count comes from c:ptCount and stays null where the cache has none; size() then
			// falls back to the highest index.
			count = (cache.getPtCount() == null) ? null : Long.valueOf(cache.getPtCount().getVal());
			for (CTLvl lvl : cache.getLvl()) {
				// Levels keep the cache's c:lvl order, so level 0 is whatever comes first in the
				// cache.
				levels.add(points(lvl.getPt()));
			}
		}
		return new ChartData(
			Kind.MULTI_LEVEL_REFERENCE, ref.getF(),
			count,
			null,
			Collections.unmodifiableList(levels),
			Collections.emptyMap(),
			ref);
	}

	private static ChartData strings(Kind kind, String f, CTStrData data, Object src)
	{
		// A missing cache gives a null count and one empty level, never an empty level list.
		Long count = (data == null || data.getPtCount() == null) ? null : Long.valueOf(data.getPtCount().getVal());
		Map<Integer, String> pts = (data == null) ? Collections.emptyMap() : points(data.getPt());
		return new ChartData(kind, f, count, null, Collections.singletonList(pts), Collections.emptyMap(), src);
	}

	private static ChartData numbers(Kind kind, String f, CTNumData data, Object src)
	{
		Long           count  = null;
		String         format = null;
		Map<Integer, String> pts = new TreeMap<>();
		Map<Integer, String> formats = new TreeMap<>();
		if (data != null)
		{
			count  = (data.getPtCount() == null) ? null : Long.valueOf(data.getPtCount().getVal());
			format = data.getFormatCode();
			for (CTNumVal v : data.getPt())
			{
				// Indices are narrowed to int; a later point with the same index replaces the
				// earlier one.
				pts.put(Integer.valueOf((int) v.getIdx()), v.getV());
				// Only points with their own format are recorded, so getFormatCode(int) falls back
				// to the series format for the rest.
				if (v.getFormatCode() != null) {
					formats.put(Integer.valueOf((int) v.getIdx()), v.getFormatCode());
				}
			}
		}
		return new ChartData(kind, f, count, format, Collections.singletonList(Collections.unmodifiableMap(pts)), Collections.unmodifiableMap(formats), src);
	}

	/** Cached points by index, sorted by index. */
	private static Map<Integer, String> points(List<CTStrVal> pts)
	{
		// A TreeMap keeps the points ordered by index, whatever order the cache lists them in.
		Map<Integer, String> m = new TreeMap<>();
		for (CTStrVal v : pts) {
			m.put(Integer.valueOf((int) v.getIdx()), v.getV());
		}
		return Collections.unmodifiableMap(m);
	}

	/** What the source is.*/
	public Kind getKind()
	{
		return kind;
	}

	/** @return whether the values are numbers.*/
	public boolean isNumeric()
	{
		return kind == Kind.NUMBER_REFERENCE || kind == Kind.NUMBER_LITERAL;
	}

	/** @return the sheet range, or {@code null} where the cache is all there is.*/
	public String getReference()
	{
		return reference;
	}

	/**
	 * @return the reference from the full-reference extension, or {@code null}
	 *         where there is none.
	 */
	public String getFullReference()
	{
		return fullReference;
	}

	/** @return how many points the cache holds, where the cache says.*/
	public Long getCount()
	{
		return count;
	}

	/**
	 * @return the number format of the values, or {@code null}.
	 */
	public String getFormatCode()
	{
		return formatCode;
	}

	/**
	 * @param idx a point index
	 * @return the number format of that one point, where it carries its own,
	 *         otherwise the values' format.
	 */
	public String getFormatCode(int idx)
	{
		String f = pointFormats.get(Integer.valueOf(idx));
		// A point's own format wins over the format of the whole list.
		return f != null ? f : formatCode;
	}

	/** @return the cached values of the first level, by index.*/
	public Map<Integer, String> getPoints()
	{
		// Only a multi-level cache with no c:lvl can leave the level list empty.
		return levels.isEmpty() ? Collections.emptyMap() : levels.get(0);
	}

	/** @return the cached value of one point, of any kind.*/
	public String getText(int idx)
	{
		return getPoints().get(Integer.valueOf(idx));
	}

	/**
	 * @return the cached point value as a number, where it parses as one.
	 */
	public Double getNumber(int idx)
	{
		String v = getText(idx);
		if (v == null) return null;
		try
		{
			// Surrounding whitespace is trimmed; text that still fails to parse gives null rather
			// than an exception.
			return Double.valueOf(v.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * The cached levels of a multi-level reference. Always one entry for the
	 * single-level kinds.
	 */
	public List<Map<Integer, String>> getLevels()
	{
		return levels;
	}

	/** @return how many points the series has, from the count or the cache.*/
	public int size()
	{
		// The declared count wins over the cache and is capped at Integer.MAX_VALUE so the cast
		// cannot wrap.
		if (count != null) return (int) Math.min(Integer.MAX_VALUE, count.longValue());

		int n = 0;
		for (Map<Integer, String> level : levels) {
			for (Integer i : level.keySet()) {
				// Sparse caches count up to the highest index plus one, e.g. points at 0 and 4
				// give 5.
				n = Math.max(n, i.intValue() + 1);
			}
		}
		return n;
	}

	/**
	 * @return the source element, for what the accessors above leave out.
	 */
	public Object getSource()
	{
		return source;
	}
}
