package org.docx4j.model.revisions;

import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.docx4j.math.CTCtrlPr;
import org.docx4j.math.CTR;
import org.docx4j.openpackaging.packages.DateTimeZones;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.wml.CTMathRunTrackChange;
import org.docx4j.wml.CTPPrChange;
import org.docx4j.wml.CTRPrChange;
import org.docx4j.wml.CTSectPrChange;
import org.docx4j.wml.CTTrackChange;
import org.docx4j.wml.P;
import org.docx4j.wml.ParaRPrChange;
import org.docx4j.wml.R;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;

/**
 * A tracked change found in a story of a package, which can be accepted or rejected.
 */
public final class TrackedChange {
	public enum Type {ADDED, DELETED, FORMATTED}

	public enum Kind {
		RUN_INSERTION,
		RUN_DELETION,
		MOVE,
		PARAGRAPH_MARK_INSERTION,
		PARAGRAPH_MARK_DELETION,
		RUN_PROPERTIES,
		PARAGRAPH_MARK_PROPERTIES,
		PARAGRAPH_PROPERTIES,
		ROW_INSERTION,
		ROW_DELETION,
		FIELD_INSERTION,
		CONTENT_CONTROL_INSERTION,
		CONTENT_CONTROL_DELETION,
		MATH_STRUCTURE_INSERTION,
		MATH_STRUCTURE_DELETION,
		/** a group of insertions of mixed kinds */
		INSERTION,
		/** a group of deletions of mixed kinds */
		DELETION,
		/** a group of formatting changes of mixed kinds */
		FORMATTING,
		TABLE_PROPERTIES,
		SECTION_PROPERTIES,
		CELL_INSERTION,
		CELL_DELETION
	}

	/** The paragraph a change belongs to, with its item and container. */
	static final class Para {
		final P p;
		final Object item;
		final List<Object> container;

		Para(P p, Object item, List<Object> container) {
			super();
			this.p = p;
			this.item = item;
			this.container = container;
		}
	}

	abstract static class Target {
		/** The properties element carrying the author and date, null if the change has none. */
		abstract CTTrackChange value();
	}

	/** A run insertion, deletion or move, as its item and that item's location. */
	static final class RunT extends Target {
		final Trees.Revision revision;
		final Object item;
		final List<Object> owner;
		final CTTrackChange value;

		RunT(Trees.Revision revision, Object item, List<Object> owner) {
			super();
			this.revision = revision;
			this.item = item;
			this.owner = owner;
			// The item is the w:ins, w:del or move element itself, so it also carries the author
			// and date.
			this.value = (CTTrackChange) Trees.unwrap(item);
		}

		@Override
		CTTrackChange value() {return value;}
	}

	/** An inserted or deleted paragraph mark. */
	static final class MarkT extends Target {
		/** true for an inserted mark, false for a deleted one. */
		final boolean ins;
		final CTTrackChange value;

		MarkT(boolean ins, CTTrackChange value) {
			super();
			this.ins = ins;
			this.value = value;
		}

		@Override
		CTTrackChange value() {return value;}
	}

	/** A run properties change. */
	static final class RunPropsT extends Target {
		final R run;
		final CTRPrChange value;

		RunPropsT(R run, CTRPrChange value) {
			super();
			this.run = run;
			this.value = value;
		}

		@Override
		CTTrackChange value() {return value;}
	}

	/** A paragraph properties change. */
	static final class ParaPropsT extends Target {
		final CTPPrChange value;

		ParaPropsT(CTPPrChange value) {
			super();
			this.value = value;
		}

		@Override
		CTTrackChange value() {return value;}
	}

	/** A change of the paragraph mark's run properties. */
	static final class MarkPropsT extends Target {
		final ParaRPrChange value;

		MarkPropsT(ParaRPrChange value) {
			super();
			this.value = value;
		}

		@Override
		CTTrackChange value() {return value;}
	}

	/** An inserted or deleted row. */
	static final class RowT extends Target {
		final boolean ins;
		final Tr tr;
		final Object item;
		final List<Object> owner;
		final CTTrackChange value;
		final List<TrackedChange> inner;
		final Object tblItem;
		final List<Object> tblOwner;

		RowT(boolean ins, Tr tr, Object item, List<Object> owner, CTTrackChange value, List<TrackedChange> inner, Object tblItem, List<Object> tblOwner) {
			super();
			this.ins = ins;
			this.tr = tr;
			this.item = item;
			this.owner = owner;
			this.value = value;
			this.inner = inner;
			this.tblItem = tblItem;
			this.tblOwner = tblOwner;
		}

		@Override
		CTTrackChange value() {return value;}
	}

	/** What the pieces of a group are: insertions, deletions or formatting changes. */
	enum GroupKind {INS, DEL, FORMAT}

	/** Several changes that read as one. */
	static final class GroupT extends Target {
		final GroupKind kind;
		final List<TrackedChange> pieces;

		GroupT(GroupKind kind, List<TrackedChange> pieces) {
			super();
			this.kind = kind;
			this.pieces = pieces;
		}

		@Override
		CTTrackChange value() {return pieces.get(0).target.value();}
	}

	/** An inserted field, as its span of items. */
	static final class FieldT extends Target {
		final List<Object> span;
		final List<Object> owner;
		final CTTrackChange value;

		FieldT(List<Object> span, List<Object> owner) {
			super();
			this.span = span;
			this.owner = owner;
			// The first item of the span carries the insertion's author and date.
			this.value = (CTTrackChange) Trees.unwrap(span.get(0));
		}

		@Override
		CTTrackChange value() {return value;}
	}

	/** An inserted or deleted content control. */
	static final class HolderT extends Target {
		/** true for an inserted holder, false for a deleted one. */
		final boolean ins;
		final Object holder;
		final List<Object> owner;
		final Object outerStart, outerEnd;
		final Object innerEnd, innerStart;
		final CTTrackChange value;

		HolderT(boolean ins, Object holder, List<Object> owner, Object outerStart, Object outerEnd, Object innerEnd, Object innerStart) {
			super();
			this.ins = ins;
			this.holder = holder;
			this.owner = owner;
			this.outerStart = outerStart;
			this.outerEnd = outerEnd;
			this.innerEnd = innerEnd;
			this.innerStart = innerStart;
			// The start marker outside the holder carries the change's author and date.
			this.value = (CTTrackChange) Trees.unwrap(outerStart);
		}

		@Override
		CTTrackChange value() {return value;}
	}

	/** An inserted or deleted math run. */
	static final class MathRunT extends Target {
		/** true for an inserted run, false for a deleted one. */
		final boolean ins;
		final CTR run;
		final Object item;
		final CTMathRunTrackChange value;
		final Object runItem;
		final List<Object> runOwner;

		MathRunT(boolean ins, CTR run, Object item, Object runItem, List<Object> runOwner) {
			super();
			this.ins = ins;
			this.run = run;
			this.item = item;
			this.value = (CTMathRunTrackChange) Trees.unwrap(item);
			this.runItem = runItem;
			this.runOwner = runOwner;
		}

		@Override
		CTTrackChange value() {return value;}
	}

	/** An inserted or deleted math structure, as the ins or del of its control properties. */
	static final class MathStructT extends Target {
		/** true for an inserted structure, false for a deleted one. */
		final boolean ins;
		final CTCtrlPr ctrlPr;
		final CTRPrChange value;
		final Object structItem;
		final List<Object> structOwner;

		MathStructT(boolean ins, CTCtrlPr ctrlPr, Object structItem, List<Object> structOwner) {
			super();
			this.ins = ins;
			this.ctrlPr = ctrlPr;
			// The properties element is the ins or del held in the control properties, matching
			// the flag.
			this.value = ins ? ctrlPr.getIns() : ctrlPr.getDel();
			this.structItem = structItem;
			this.structOwner = structOwner;
		}

		@Override
		CTTrackChange value() {return value;}
	}

	/** A table properties change. */
	static final class TableT extends Target {
		final Tbl tbl;
		final CTTrackChange value;

		TableT(Tbl tbl, CTTrackChange value) {
			super();
			this.tbl = tbl;
			this.value = value;
		}

		@Override
		CTTrackChange value() {return value;}
	}

	/** A section properties change. */
	static final class SectionT extends Target {
		final SectPr sectPr;
		final CTSectPrChange value;
		final String text;

		SectionT(SectPr sectPr, String text) {
			super();
			this.sectPr = sectPr;
			this.value = sectPr.getSectPrChange();
			this.text = text;
		}

		@Override
		CTTrackChange value() {return value;}
	}

	/** An inserted or deleted cell. */
	static final class CellT extends Target {
		final boolean ins;
		final Tc tc;
		final Tr tr;
		final CTTrackChange value;

		CellT(boolean ins, Tc tc, Tr tr) {
			super();
			this.ins = ins;
			this.tc = tc;
			this.tr = tr;
			// Assumes the cell has properties; the value is the cellIns or cellDel element
			// matching the flag.
			this.value = ins ? tc.getTcPr().getCellIns() : tc.getTcPr().getCellDel();
		}

		@Override
		CTTrackChange value() {return value;}
	}

	final Target target;
	final Para para;
	final Story story;
	/** Changes resolved together with this one. */
	final List<TrackedChange> twins = new ArrayList<>();
	/** The listing this change belongs to; resolving requires it to be current. */
	Generation generation;

	TrackedChange(Target target, Para para, Story story) {
		super();
		this.target = target;
		this.para = para;
		this.story = story;
	}

	Object anchor() {
		var t = target;
		// Anchors identify the element a change sits on: for a run change the change element
		// itself, for a group its first piece's anchor.
		if (t instanceof RunT) return ((RunT)t).value;
		else if (t instanceof RunPropsT) return ((RunPropsT)t).run;
		else if (t instanceof RowT) return ((RowT)t).tr;
		else if (t instanceof FieldT) return Trees.unwrap(((FieldT)t).span.get(0));
		else if (t instanceof HolderT) return Trees.unwrap(((HolderT)t).holder);
		else if (t instanceof MathStructT) return ((MathStructT)t).ctrlPr;
		else if (t instanceof TableT) return ((TableT)t).tbl;
		else if (t instanceof SectionT) return ((SectionT)t).sectPr;
		else if (t instanceof CellT) return ((CellT)t).tc;
		else if (t instanceof GroupT) return ((GroupT)t).pieces.get(0).anchor();
		else return t.value();
	}

	/**
	 * The general form of this change: an insertion, a deletion, or FORMATTED for the
	 * properties changes.
	 */
	public Type getType() {
		var t = target;
		if (t instanceof RunT) {
			var revision = ((RunT)t).revision;
			return revision == Trees.Revision.INS || revision == Trees.Revision.MOVE_TO ? Type.ADDED : Type.DELETED;
		}
		else if (t instanceof MarkT) return ((MarkT)t).ins ? Type.ADDED : Type.DELETED;
		else if (t instanceof RowT) return ((RowT)t).ins ? Type.ADDED : Type.DELETED;
		else if (t instanceof GroupT) {
			var kind = ((GroupT)t).kind;
			return kind == GroupKind.INS ? Type.ADDED : kind == GroupKind.DEL ? Type.DELETED : Type.FORMATTED;
		}
		else if (t instanceof CellT) return ((CellT)t).ins ? Type.ADDED : Type.DELETED;
		else if (t instanceof HolderT) return ((HolderT)t).ins ? Type.ADDED : Type.DELETED;
		else if (t instanceof FieldT) return Type.ADDED;
		else if (t instanceof MathRunT) return ((MathRunT)t).ins ? Type.ADDED : Type.DELETED;
		else if (t instanceof MathStructT) return ((MathStructT)t).ins ? Type.ADDED : Type.DELETED;
		else return Type.FORMATTED;
	}

	/** The kind of this change, a more specific version of the value getType gives. */
	public Kind getKind() {
		var t = target;
		if (t instanceof RunT) {
			switch (((RunT)t).revision) {
			case INS: return Kind.RUN_INSERTION;
			case DEL: return Kind.RUN_DELETION;
			// MOVE_FROM and MOVE_TO both map to MOVE; getType still tells them apart.
			default: return Kind.MOVE;
			}
		}
		else if (t instanceof MarkT) return ((MarkT)t).ins ? Kind.PARAGRAPH_MARK_INSERTION : Kind.PARAGRAPH_MARK_DELETION;
		else if (t instanceof RunPropsT) return Kind.RUN_PROPERTIES;
		else if (t instanceof MarkPropsT) return Kind.PARAGRAPH_MARK_PROPERTIES;
		else if (t instanceof ParaPropsT) return Kind.PARAGRAPH_PROPERTIES;
		else if (t instanceof RowT) return ((RowT)t).ins ? Kind.ROW_INSERTION : Kind.ROW_DELETION;
		else if (t instanceof FieldT) return Kind.FIELD_INSERTION;
		else if (t instanceof HolderT) return ((HolderT)t).ins ? Kind.CONTENT_CONTROL_INSERTION : Kind.CONTENT_CONTROL_DELETION;
		else if (t instanceof MathRunT) return ((MathRunT)t).ins ? Kind.RUN_INSERTION : Kind.RUN_DELETION;
		else if (t instanceof MathStructT) return ((MathStructT)t).ins ? Kind.MATH_STRUCTURE_INSERTION : Kind.MATH_STRUCTURE_DELETION;
		else if (t instanceof TableT) return Kind.TABLE_PROPERTIES;
		else if (t instanceof SectionT) return Kind.SECTION_PROPERTIES;
		else if (t instanceof CellT) return ((CellT)t).ins ? Kind.CELL_INSERTION : Kind.CELL_DELETION;
		else {
			// a group whose pieces share a kind has that kind, a mixed group its generic kind
			var g = (GroupT) t;
			// A group of one kind reports that kind; one differing piece makes the whole group
			// report the generic kind of its group kind.
			var kind = g.pieces.get(0).getKind();
			for (var p : g.pieces) {
				if (p.getKind() != kind)
					return g.kind == GroupKind.INS ? Kind.INSERTION : g.kind == GroupKind.DEL ? Kind.DELETION : Kind.FORMATTING;
			}
			return kind;
		}
	}

	/** The author stamped on the change, null if the change has no properties element. */
	public String getAuthor() {
		return target.value() == null ? null : target.value().getAuthor();
	}

	/**
	 * The instant of the change, read from w:dateUtc or else w:date, null when absent.
	 */
	public Instant getDate() {
		// Dates without a zone are read in the package's zone when there is one, else the
		// configured property, else the system default.
		return dateOf(target.value(), zone());
	}

	/**
	 * The date of the change as the author's clock had it, read from the w:date field.
	 */
	public LocalDateTime getAuthorLocalTime() {
		// The author's wall time comes from w:date alone, since w:dateUtc holds no local time.
		return target.value() == null ? null
				: RevisionDates.localTime(target.value().getDate());
	}

	/** The zone offset of the author's clock, null if the change has no properties element. */
	public ZoneOffset getAuthorOffset() {
		// docx4j's CTTrackChange binds no w16du:dateUtc, so the offset has no UTC time to work from.
		return target.value() == null ? null
				: RevisionDates.offset(target.value().getDate(), null);
	}

	private ZoneId zone() {
		var part = getPart();
		if (part != null && part.getPackage() != null)
			return DateTimeZones.effective(part.getPackage());
		var prop = DateTimeZones.property();
		return prop != null ? prop : ZoneId.systemDefault();
	}

	/**
	 * The date of a properties element, reading dates without a zone in the zone set by the
	 * system property, or else in the system default zone.
	 */
	static Instant dateOf(CTTrackChange value) {
		var prop = DateTimeZones.property();
		return dateOf(value, prop != null ? prop : ZoneId.systemDefault());
	}

	/**
	 * The date of a properties element, w:dateUtc preferred over w:date. A w:dateUtc without a
	 * zone is read as UTC; a w:date without a zone or with a zero offset is read as wall time in
	 * the given zone. Gives null when neither field is set.
	 */
	static Instant dateOf(CTTrackChange value, ZoneId zone) {
		if (value == null)
			return null;
		// An undefined year marks the field as absent, so the other field or null is used.
		// docx4j's CTTrackChange binds no w16du:dateUtc, so only w:date is there to read.
		XMLGregorianCalendar dateUtc = null;
		if (dateUtc != null && dateUtc.getYear() != Integer.MIN_VALUE) {
			// The calendar is cloned so setting its zone never changes the document's own value.
			var u = (XMLGregorianCalendar) dateUtc.clone();
			if (u.getTimezone() == Integer.MIN_VALUE)
				u.setTimezone(0);
			return u.toGregorianCalendar().toInstant();
		}
		else if (value.getDate() != null && value.getDate().getYear() != Integer.MIN_VALUE) {
			var d = value.getDate();
			// A w:date with a zero offset is treated as having no zone, so it is read as wall time
			// in the given zone rather than as UTC.
			if (d.getTimezone() == Integer.MIN_VALUE || d.getTimezone() == 0) {
				// Missing month and day fall back to 1 and missing time fields to 0; a bare year
				// 2020 reads as midnight of 1 January 2020 in the zone.
				return LocalDateTime.of(d.getYear(), field(d.getMonth(), 1), field(d.getDay(), 1),
						field(d.getHour(), 0), field(d.getMinute(), 0), field(d.getSecond(), 0))
						.atZone(zone == null ? ZoneId.systemDefault() : zone).toInstant();
			}
			// A w:date with a non-zero offset is taken as a true instant.
			return d.toGregorianCalendar().toInstant();
		}
		return null;
	}

	/** A calendar field, or the fallback when it is undefined (MIN_VALUE). */
	private static int field(int value, int fallback) {
		return value == Integer.MIN_VALUE ? fallback : value;
	}

	public BigInteger getId() {
		return target.value() == null ? null : target.value().getId();
	}

	/**
	 * The displayed text of the change, with paragraph marks and table cell and row boundaries
	 * as tab and line breaks.
	 */
	public String getText() {
		return Texts.of(this);
	}

	/** The part the change lives in. */
	public JaxbXmlPart<?> getPart() {
		return story.part;
	}

	/**
	 * The changes making up this change, this one alone unless it is a group.
	 */
	public List<TrackedChange> getPieces() {
		return target instanceof GroupT ? Collections.unmodifiableList(((GroupT)target).pieces) : Collections.singletonList(this);
	}

	/** Accepts the change, together with the changes resolved with it. */
	public void accept() {resolve(true);}

	/** Rejects the change, together with the changes resolved with it. */
	public void reject() {resolve(false);}

	private void resolve(boolean accept) {
		// A change listed before the last accept or reject may point at nodes that have since
		// moved or gone, so it must be listed again.
		if (generation == null || !generation.isCurrent())
			throw new IllegalStateException("This tracked change was listed before the last accept or reject on its package: list again");
		// Removals are gathered first and applied together so resolving one change does not shift
		// the positions another still relies on.
		var removals = new Removals(story.pkg);
		Resolver.resolve(this, accept, removals);
		for (var twin : twins)
			Resolver.resolve(twin, accept, removals);
		// Removals are applied before the generation advances, which makes every earlier listing
		// stale.
		removals.flush();
		generation.advance();
	}

	@Override
	public String toString() {
		return getKind() + " by " + getAuthor() + " in " + (story.part == null ? "?" : story.part.getPartName().getName())
				+ ": \"" + getText().replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t") + "\"";
	}
}
