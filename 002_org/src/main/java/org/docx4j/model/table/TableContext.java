/*
 * A table's effective style and the conditional regions of its cells, and property resolution
 * that layers the table style between the document defaults and the paragraph and run styles.
 * docx4j's PropertyResolver resolves defaults, styles and direct formatting; the table style's
 * paragraph and run properties (whole table, then each applicable region, in Word's order) fill in
 * what that result leaves at the document default.
 */
package org.docx4j.model.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.docx4j.XmlUtils;
import org.docx4j.model.PropertyResolver;
import org.docx4j.model.styles.StyleUtil;
import org.docx4j.sharedtypes.STOnOff;
import org.docx4j.wml.CTTblLook;
import org.docx4j.wml.CTTblStylePr;
import org.docx4j.wml.PPr;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STTblStyleOverrideType;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;

public final class TableContext {

	/** Word's order of the regions, lowest precedence first. */
	private static final List<STTblStyleOverrideType> ORDER = Arrays.asList(
			STTblStyleOverrideType.WHOLE_TABLE,
			STTblStyleOverrideType.BAND_1_VERT, STTblStyleOverrideType.BAND_2_VERT,
			STTblStyleOverrideType.BAND_1_HORZ, STTblStyleOverrideType.BAND_2_HORZ,
			STTblStyleOverrideType.FIRST_COL, STTblStyleOverrideType.LAST_COL,
			STTblStyleOverrideType.FIRST_ROW, STTblStyleOverrideType.LAST_ROW,
			STTblStyleOverrideType.NE_CELL, STTblStyleOverrideType.NW_CELL,
			STTblStyleOverrideType.SE_CELL, STTblStyleOverrideType.SW_CELL);

	private final Tbl tbl;
	private final Style style;
	private final int look;

	private TableContext(PropertyResolver resolver, Tbl tbl) {
		this.tbl = tbl;
		Style s = resolver.getEffectiveTableStyle(tbl.getTblPr());
		this.style = s == null ? new Style() : s;
		this.look = look(tbl.getTblPr() == null ? null : tbl.getTblPr().getTblLook());
	}

	/** The context of a table. */
	public static TableContext of(PropertyResolver resolver, Tbl tbl) {
		return new TableContext(resolver, tbl);
	}

	/** The table's effective style (empty when it has none). */
	public Style getTableStyle() {
		return style;
	}

	public CellContext forCell(Tr tr, Tc tc) {
		List<Tr> rows = new ArrayList<>();
		for (Object o : tbl.getContent()) {
			if (XmlUtils.unwrap(o) instanceof Tr) {
				rows.add((Tr) XmlUtils.unwrap(o));
			}
		}
		List<Tc> cells = new ArrayList<>();
		for (Object o : tr.getContent()) {
			if (XmlUtils.unwrap(o) instanceof Tc) {
				cells.add((Tc) XmlUtils.unwrap(o));
			}
		}
		int row = rows.indexOf(tr);
		int col = cells.indexOf(tc);
		boolean firstRow = (look & 0x0020) != 0 && row == 0;
		boolean lastRow = (look & 0x0040) != 0 && row == rows.size() - 1;
		boolean firstCol = (look & 0x0080) != 0 && col == 0;
		boolean lastCol = (look & 0x0100) != 0 && col == cells.size() - 1;
		Set<STTblStyleOverrideType> c = EnumSet.of(STTblStyleOverrideType.WHOLE_TABLE);
		if (firstRow) c.add(STTblStyleOverrideType.FIRST_ROW);
		if (lastRow) c.add(STTblStyleOverrideType.LAST_ROW);
		if (firstCol) c.add(STTblStyleOverrideType.FIRST_COL);
		if (lastCol) c.add(STTblStyleOverrideType.LAST_COL);
		if (firstRow && firstCol) c.add(STTblStyleOverrideType.NW_CELL);
		if (firstRow && lastCol) c.add(STTblStyleOverrideType.NE_CELL);
		if (lastRow && firstCol) c.add(STTblStyleOverrideType.SW_CELL);
		if (lastRow && lastCol) c.add(STTblStyleOverrideType.SE_CELL);
		if ((look & 0x0200) == 0 && !firstRow && !lastRow && row >= 0) {
			int band = (row - ((look & 0x0020) != 0 ? 1 : 0)) / bandSize(true);
			c.add(band % 2 == 0 ? STTblStyleOverrideType.BAND_1_HORZ : STTblStyleOverrideType.BAND_2_HORZ);
		}
		if ((look & 0x0400) == 0 && !firstCol && !lastCol && col >= 0) {
			int band = (col - ((look & 0x0080) != 0 ? 1 : 0)) / bandSize(false);
			c.add(band % 2 == 0 ? STTblStyleOverrideType.BAND_1_VERT : STTblStyleOverrideType.BAND_2_VERT);
		}
		return new CellContext(this, c);
	}

	/** A paragraph's context: that of its cell. */
	public CellContext forParagraph(Tr tr, Tc tc, PPr pPr) {
		return forCell(tr, tc);
	}

	/** The style's regions that apply under the conditions, lowest precedence first. */
	public List<CTTblStylePr> applicable(Set<STTblStyleOverrideType> conditions) {
		List<CTTblStylePr> out = new ArrayList<>();
		for (STTblStyleOverrideType t : ORDER) {
			if (!conditions.contains(t)) {
				continue;
			}
			for (CTTblStylePr pr : style.getTblStylePr()) {
				if (pr.getType() == t) {
					out.add(pr);
				}
			}
		}
		return out;
	}

	private int bandSize(boolean rows) {
		if (style.getTblPr() == null) {
			return 1;
		}
		java.math.BigInteger v = rows
				? (style.getTblPr().getTblStyleRowBandSize() == null ? null : style.getTblPr().getTblStyleRowBandSize().getVal())
				: (style.getTblPr().getTblStyleColBandSize() == null ? null : style.getTblPr().getTblStyleColBandSize().getVal());
		return v == null || v.signum() <= 0 ? 1 : v.intValue();
	}

	/** The tblLook flags as a bit mask (firstRow 0x20, lastRow 0x40, firstColumn 0x80, lastColumn 0x100, noHBand 0x200, noVBand 0x400). */
	private static int look(CTTblLook l) {
		if (l == null) {
			return 0;
		}
		int v = 0;
		if (l.getVal() != null) {
			try {
				v = Integer.parseInt(l.getVal(), 16);
			} catch (NumberFormatException e) {
				v = 0;
			}
		}
		v = flag(v, l.getFirstRow(), 0x0020);
		v = flag(v, l.getLastRow(), 0x0040);
		v = flag(v, l.getFirstColumn(), 0x0080);
		v = flag(v, l.getLastColumn(), 0x0100);
		v = flag(v, l.getNoHBand(), 0x0200);
		v = flag(v, l.getNoVBand(), 0x0400);
		return v;
	}

	private static int flag(int v, STOnOff on, int bit) {
		if (on == null) {
			return v;
		}
		boolean set = on == STOnOff.TRUE || on == STOnOff.ON || on == STOnOff.ONE;
		return set ? v | bit : v & ~bit;
	}

	// ---- resolution ----

	/** Effective paragraph properties, the table style layered under the paragraph's own styles. */
	public static PPr effectivePPr(PropertyResolver resolver, PPr pPr, CellContext cell) {
		PPr effective = resolver.getEffectivePPr(pPr);
		if (cell == null) {
			return effective;
		}
		PPr layer = new PPr();
		Style style = cell.getTable().getTableStyle();
		if (style.getPPr() != null) {
			layer = StyleUtil.apply(XmlUtils.deepCopy(style.getPPr()), layer);
		}
		for (CTTblStylePr pr : cell.getTable().applicable(cell.getConditions())) {
			if (pr.getPPr() != null) {
				layer = StyleUtil.apply(XmlUtils.deepCopy(pr.getPPr()), layer);
			}
		}
		return fill(XmlUtils.deepCopy(effective), layer, resolver.getDocumentDefaultPPr());
	}

	/** Effective run properties, the table style layered under the paragraph's and run's styles. */
	public static RPr effectiveRPr(PropertyResolver resolver, RPr rPr, PPr pPr, CellContext cell) {
		// docx4j's resolver reads rPr only for its run style: the direct properties go on last
		RPr effective = resolver.getEffectiveRPr(rPr, pPr);
		if (cell == null) {
			return withDirect(rPr, effective);
		}
		RPr layer = new RPr();
		Style style = cell.getTable().getTableStyle();
		if (style.getRPr() != null) {
			layer = StyleUtil.apply(XmlUtils.deepCopy(style.getRPr()), layer);
		}
		for (CTTblStylePr pr : cell.getTable().applicable(cell.getConditions())) {
			if (pr.getRPr() != null) {
				layer = StyleUtil.apply(XmlUtils.deepCopy(pr.getRPr()), layer);
			}
		}
		return withDirect(rPr, fill(XmlUtils.deepCopy(effective), layer, resolver.getDocumentDefaultRPr()));
	}

	private static RPr withDirect(RPr direct, RPr effective) {
		return direct == null || effective == null ? effective : StyleUtil.apply(direct, XmlUtils.deepCopy(effective));
	}

	/** Effective run properties of the paragraph mark (w:pPr/w:rPr). */
	public static RPr effectiveParagraphMarkRPr(PropertyResolver resolver, PPr pPr, CellContext cell) {
		RPr mark = pPr == null || pPr.getRPr() == null ? null : StyleUtil.apply(pPr.getRPr(), new RPr());
		return effectiveRPr(resolver, mark, pPr, cell);
	}

	/** Each property the layer sets goes into effective where effective is unset or at the default. */
	private static <T> T fill(T effective, T layer, T defaults) {
		List<java.lang.reflect.Field> fields = new ArrayList<>();
		// the properties sit in the superclasses too (RPrAbstract, PPrBase)
		for (Class<?> c = layer.getClass(); c != Object.class; c = c.getSuperclass()) {
			fields.addAll(Arrays.asList(c.getDeclaredFields()));
		}
		for (java.lang.reflect.Field f : fields) {
			if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getName().equals("parent")
					|| List.class.isAssignableFrom(f.getType())) {
				continue;
			}
			try {
				f.setAccessible(true);
				Object t = f.get(layer);
				if (t == null) {
					continue;
				}
				Object e = f.get(effective);
				Object d = defaults == null ? null : f.get(defaults);
				if (e == null || (d != null && same(e, d))) {
					f.set(effective, t);
				}
			} catch (ReflectiveOperationException | RuntimeException ex) {
				// a property that cannot be read stays as resolved
			}
		}
		return effective;
	}

	/** Do two values marshal to the same XML? */
	private static boolean same(Object a, Object b) {
		if (a.equals(b)) {
			return true;
		}
		try {
			javax.xml.namespace.QName name = new javax.xml.namespace.QName("urn:x", "x");
			return XmlUtils.marshaltoString(new jakarta.xml.bind.JAXBElement<Object>(name, Object.class, a), true, false)
					.equals(XmlUtils.marshaltoString(new jakarta.xml.bind.JAXBElement<Object>(name, Object.class, b), true, false));
		} catch (RuntimeException e) {
			return false;
		}
	}
}
