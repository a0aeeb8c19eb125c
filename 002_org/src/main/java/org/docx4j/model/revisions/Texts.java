/*
 * Builds the displayed text of a tracked change by dispatching on the type of its target and
 * flattening runs, paragraphs and tables into one string. Paragraph boundaries become carriage
 * returns, cells in a row are joined by tabs, and each row ends with CR LF. rowText and cellText
 * call each other, so nested tables are handled to any depth.
 */
package org.docx4j.model.revisions;

import java.util.List;

import org.docx4j.wml.P;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;

/**
 * The displayed text of a tracked change, with paragraph marks and table cell and row
 * boundaries as tab and line breaks.
 */
final class Texts {
	private Texts() {}

	/** The displayed text of a tracked change. */
	static String of(TrackedChange c) {
		var t = c.target;
		if (t instanceof TrackedChange.RunT) {
			var r = (TrackedChange.RunT) t;
			// Inserted and moved-to runs are read in the accepted view, and all other revisions in
			// the original view.
			var view = r.revision == Trees.Revision.INS || r.revision == Trees.Revision.MOVE_TO
					? Trees.View.ACCEPTED : Trees.View.ORIGINAL;
			return Trees.text(r.item, view);
		}
		else if (t instanceof TrackedChange.MarkT || t instanceof TrackedChange.MarkPropsT)
			return "\r";
		else if (t instanceof TrackedChange.GroupT) {
			var b = new StringBuilder();
			// A group's text is its pieces' texts, joined in list order.
			for (var p : ((TrackedChange.GroupT) t).pieces)
				b.append(p.getText());
			return b.toString();
		}
		else if (t instanceof TrackedChange.RunPropsT)
			return Trees.text(((TrackedChange.RunPropsT) t).run, Trees.View.ACCEPTED);
		else if (t instanceof TrackedChange.FieldT) {
			var fld = (TrackedChange.FieldT) t;
			var b = new StringBuilder();
			for (var x : fld.span)
				Trees.appendText(x, Trees.View.ACCEPTED, b);
			return b.toString();
		}
		else if (t instanceof TrackedChange.ParaPropsT)
			return c.para == null ? "" : Trees.paragraphText(c.para.p, Trees.View.ACCEPTED);
		else if (t instanceof TrackedChange.RowT) {
			var r = (TrackedChange.RowT) t;
			return rowText(r.tr, r.ins ? Trees.View.ACCEPTED : Trees.View.ORIGINAL);
		}
		else if (t instanceof TrackedChange.MathRunT) {
			var b = new StringBuilder();
			for (var x : ((TrackedChange.MathRunT) t).value.getRest()) {
				var s = Trees.itemText(x);
				// Items for which itemText gives null add nothing.
				if (s != null)
					b.append(s);
			}
			return b.toString();
		}
		else if (t instanceof TrackedChange.TableT)
			return Tables.changeText(((TrackedChange.TableT) t).tbl);
		else if (t instanceof TrackedChange.CellT)
			return rowText(((TrackedChange.CellT) t).tr, Trees.View.ACCEPTED);
		else if (t instanceof TrackedChange.SectionT)
			return ((TrackedChange.SectionT) t).text;
		else
			return "";
	}

	/**
	 * The displayed text of a row of cells: tab separated cell texts and a line break.
	 */
	static String rowText(Tr tr, Trees.View view) {
		var b = new StringBuilder();
		var first = true;
		for (var cell : Lister.cellsOf(tr)) {
			if (!first)
				b.append('\t');
			first = false;
			// Each cell gets a fresh flag, so the first paragraph in a cell has no leading CR.
			cellText(((Tc) Trees.unwrap(cell.item)).getContent(), view, b, new boolean[] {false});
		}
		// For example, cells "x" and "y" give "x\ty\r\n", and a row with no cells gives "\r\n".
		return b.append("\r\n").toString();
	}

	private static void cellText(List<Object> content, Trees.View view, StringBuilder b, boolean[] afterPara) {
		for (var x : content) {
			var v = Trees.unwrap(x);
			if (v instanceof P) {
				// The flag is a one-element array so that recursive calls share it. For example,
				// paragraphs "a" and "b" give "a\rb".
				if (afterPara[0])
					b.append('\r');
				b.append(Trees.paragraphText((P) v, view));
				afterPara[0] = true;
			}
			else if (v instanceof Tbl) {
				for (var row : Lister.rowsOf((Tbl) v))
					b.append(rowText(row.tr, view));
				// A nested row already ends in CR LF, so the paragraph after a table gets no extra
				// CR.
				afterPara[0] = false;
			}
			else {
				var inner = Trees.blockItems(v);
				if (inner != null)
					cellText(inner, view, b, afterPara);
			}
		}
	}
}
