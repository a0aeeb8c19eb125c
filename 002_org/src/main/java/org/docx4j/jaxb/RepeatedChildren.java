/*
 * Detects, while a document is being unmarshalled, that a property or container element appears a
 * second time under the same parent, and combines the two so that one object survives. repeated
 * dispatches on the new child's type and then the parent's type. Property elements go through
 * mergeInto and merge, which copy each non-null property of the earlier object into empty slots of
 * the later one and recurse into nested property types. Body, structured-document-tag and text box
 * content is instead moved across by moveContent. merge finds properties through accessors, which
 * pairs getters with setters by reflection and caches the pairs per class in a shared concurrent
 * map.
 */
package org.docx4j.jaxb;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.docx4j.XmlUtils;
import org.docx4j.vml.CTTextbox;
import org.docx4j.wml.Body;
import org.docx4j.wml.CTColumns;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.CTTxbxContent;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.ParaRPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.docx4j.wml.SdtContent;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblPr;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collapses repeated child elements encountered during JAXB unmarshalling.
 *
 * When a child type repeats under the same parent, the earlier instance is
 * merged into the new one, so that only one instance remains.
 */
public final class RepeatedChildren {

	private static final Logger log = LoggerFactory.getLogger(RepeatedChildren.class);

	private RepeatedChildren() {
	}

	/**
	 * @param target  the child being unmarshalled
	 * @param parent  the object unmarshalling it
	 * @return        true if an earlier instance was found under {@code parent}
	 *                and its content has been merged into {@code target}
	 */
	public static boolean repeated(Object target, Object parent) {
		// With no parent there is no earlier sibling to look up, so the child is built normally.
		if (parent==null) {
			return false;
		}
		// Each branch matches the new child's type first and then its parent's type. A matching
		// type under any other parent, and a container case with no earlier instance, falls out of
		// the block and returns false.
		build_it_as_usual: {
			if (target instanceof PPr) {
				if (parent instanceof P) return mergeInto(((P) parent).getPPr(), target);
			} else if (target instanceof RPr) {
				if (parent instanceof R) return mergeInto(((R) parent).getRPr(), target);
			} else if (target instanceof ParaRPr) {
				if (parent instanceof PPr) return mergeInto(((PPr) parent).getRPr(), target);
			} else if (target instanceof PPrBase.Ind) {
				if (parent instanceof PPrBase) return mergeInto(((PPrBase) parent).getInd(), target);
			} else if (target instanceof PPrBase.Spacing) {
				if (parent instanceof PPrBase) return mergeInto(((PPrBase) parent).getSpacing(), target);
			} else if (target instanceof PPrBase.NumPr) {
				if (parent instanceof PPrBase) return mergeInto(((PPrBase) parent).getNumPr(), target);
			} else if (target instanceof RFonts) {
				if (parent instanceof RPr) return mergeInto(((RPr) parent).getRFonts(), target);
			} else if (target instanceof SectPr) {
				// Section properties can sit at the end of a body or inside a paragraph's
				// properties, so both parents are checked.
				if (parent instanceof Body) return mergeInto(((Body) parent).getSectPr(), target);
				if (parent instanceof PPr) return mergeInto(((PPr) parent).getSectPr(), target);
			} else if (target instanceof SectPr.PgSz) {
				if (parent instanceof SectPr) return mergeInto(((SectPr) parent).getPgSz(), target);
			} else if (target instanceof SectPr.PgMar) {
				if (parent instanceof SectPr) return mergeInto(((SectPr) parent).getPgMar(), target);
			} else if (target instanceof CTColumns) {
				if (parent instanceof SectPr) return mergeInto(((SectPr) parent).getCols(), target);
			} else if (target instanceof TblPr) {
				if (parent instanceof Tbl) return mergeInto(((Tbl) parent).getTblPr(), target);
			} else if (target instanceof Body) {
				if (parent instanceof Document) {
					Body existing = ((Document) parent).getBody();
					// The parent's getter returning this very object means it is already attached,
					// so there is nothing to join.
					if (existing == null || existing == target) break build_it_as_usual;
					joinBodies(existing, (Body) target);
					return true;
				}
			} else if (target instanceof SdtContent) {
				if (parent instanceof SdtElement) {
					SdtContent existing = ((SdtElement) parent).getSdtContent();
					if (existing == null || existing == target) break build_it_as_usual;
					// Earlier structured-document-tag content goes in front of the new content,
					// keeping document order, as the text box branch below also does.
					moveContent(existing.getContent(), ((SdtContent) target).getContent(),
							(Child) target, true);
					return true;
				}
			} else if (target instanceof CTTxbxContent) {
				if (parent instanceof CTTextbox) {
					CTTxbxContent existing = ((CTTextbox) parent).getTxbxContent();
					if (existing == null || existing == target) break build_it_as_usual;
					moveContent(existing.getContent(), ((CTTxbxContent) target).getContent(),
							(Child) target, true);
					return true;
				}
			}
		}
		// False tells the caller to keep the child as unmarshalled.
		return false;
	}

	/**
	 * If an earlier instance of the property already exists, merge it into
	 * this new (later) one and report that it did.
	 */
	private static boolean mergeInto(Object existing, Object target) {
		// If there is nothing earlier, or the parent already holds this object, no repeat is
		// reported and the child is kept as it is.
		if (existing == null || existing == target) return false;
		merge(existing, target);
		return true;
	}

	/**
	 * Move the content of an earlier {@code <body>} to the front of this one,
	 * taking the section properties as the earlier ones where this body has none.
	 */
	public static void joinBodies(Body first, Body second) {
		// Earlier body content lands at the front: for an earlier [p1, p2] and a later [p3], the
		// later body ends as [p1, p2, p3] and the earlier one ends empty.
		moveContent(first.getContent(), second.getContent(), second, true);
		SectPr firstSect = first.getSectPr();
		SectPr secondSect = second.getSectPr();
		// With no earlier section properties, the later body keeps its own, which may also be
		// null.
		if (firstSect == null) {
			return;
		} else if (secondSect == null) {
			// The section is reparented before it is attached, so its parent points at the
			// surviving body.
			firstSect.setParent(second);
			second.setSectPr(firstSect);
		} else {
			// When both exist, the later section keeps its own values and takes the earlier one's
			// where it has none; its header and footer references are always replaced by merge.
			merge(firstSect, secondSect);
		}
	}

	/**
	 * Move the children of one content list into another, in bulk.
	 */
	private static void moveContent(List<Object> from, List<Object> to, Child parent, boolean atFront) {
		// Parents are reset on the unwrapped values, because list entries may be wrapped.
		for (Object o : from) {
			Object raw = XmlUtils.unwrap(o);
			if (raw instanceof Child) {
				((Child) raw).setParent(parent);
			}
		}
		// The copy is taken before clearing so the elements survive the emptying of the source
		// list; the source ends empty, so no element is left in two lists.
		List<Object> moved = new ArrayList<>(from);
		from.clear();
		if (atFront) {
			// For from [a, b] and to [c], inserting at the front gives [a, b, c], and appending
			// gives [c, a, b].
			to.addAll(0, moved);
		} else {
			to.addAll(moved);
		}
	}

	/**
	 * These property types are merged field by field when both objects hold a value; any other
	 * non-null value in the later object is kept whole.
	 */
	private static final Set<Class<?>> MERGED = new HashSet<>(Arrays.asList(
			PPr.class, RPr.class, ParaRPr.class, SectPr.class, TblPr.class,
			PPrBase.Ind.class, PPrBase.Spacing.class, PPrBase.NumPr.class,
			RFonts.class, SectPr.PgSz.class, SectPr.PgMar.class, CTColumns.class));

	/** Property names left out of merging. */
	private static final Set<String> AS_JAXB_LEAVES = new HashSet<>(Arrays.asList("TblW"));

	/**
	 * If the value in one object is missing, use the other one.
	 */
	public static void merge(Object original, Object target) {
		// Objects of different runtime classes, including a subclass, are left untouched, because
		// one class's accessors need not apply to the other.
		if (original == null || target == null || original.getClass() != target.getClass()) return;
		for (Accessor field : accessors(target.getClass())) {
			try {
				// original is the earlier object, and target is the later one that survives.
				Object myProperty = field.getter.invoke(target);
				Object otherProperty = field.getter.invoke(original);
				if (otherProperty == null) {
					// Other one is missing, so ignore
				} else if (myProperty == null) {
					// Fill in blank with other one
					if (otherProperty instanceof Child) {
						((Child) otherProperty).setParent(target);
					}
					// For example, if the earlier PPr has a Spacing and the later one has none,
					// the later PPr takes that same Spacing object, reparented to it.
					field.setter.invoke(target, otherProperty);
				} else if (MERGED.contains(myProperty.getClass())) {
					// When both have a nested value of a merged type, such as Ind, the recursion
					// fills only the nested gaps. The arguments swap because the earlier value is
					// the source.
					merge(otherProperty, myProperty);
				}
			} catch (ReflectiveOperationException e) {
				// A failed getter or setter call skips only that property, and the loop goes on
				// with the rest.
				log.warn("Couldn't merge " + field.getter.getName()
						+ " of a " + target.getClass().getSimpleName() + ": " + e);
			}
		}
		if (target instanceof SectPr) {
			// Replace the header/footer references with the earlier one's.
			List<CTRel> mine = ((SectPr) target).getEGHdrFtrReferences();
			// Unlike other properties, the later section's references are dropped and the earlier
			// ones are added and reparented, even when the earlier list is empty.
			mine.clear();
			for (CTRel ref : ((SectPr) original).getEGHdrFtrReferences()) {
				ref.setParent(target);
				mine.add(ref);
			}
		}
	}

	/** A getter/setter pair for one property of a bean. */
	static final class Accessor {
		final Method getter;
		final Method setter;
		Accessor(Method getter, Method setter) {
			this.getter = getter;
			this.setter = setter;
		}
	}

	/**
	 * Filled lazily by accessors. Two threads that miss the cache at once may both build a list,
	 * and the later put replaces the earlier one.
	 */
	private static final Map<Class<?>, List<Accessor>> ACCESSORS = new ConcurrentHashMap<>();

	/**
	 * The getter/setter pairs of a bean, cached per class.
	 */
	static List<Accessor> accessors(Class<?> type) {
		List<Accessor> fields = ACCESSORS.get(type);
		if (fields != null) {
			return fields;
		}
		fields = new ArrayList<>();
		for (Method getter : type.getMethods()) {
			// Only no-argument getters count, and methods declared by Object are excluded.
			if (getter.getParameterCount() != 0 || getter.getDeclaringClass() == Object.class) {
				continue;
			}
			String name = getter.getName();
			// getSpacing yields Spacing and isX yields X; names with neither prefix are skipped.
			String suffix = name.startsWith("get") ? name.substring(3)
					: name.startsWith("is") ? name.substring(2) : null;
			// Parent and Class are skipped so merging never copies the back-pointer or touches
			// getClass; names listed in AS_JAXB_LEAVES, such as TblW, are left out as well.
			if (suffix == null || suffix.isEmpty()
					|| "Parent".equals(suffix) || "Class".equals(suffix)
					|| AS_JAXB_LEAVES.contains(suffix)) {
				continue;
			}
			try {
				// The setter must take exactly the getter's return type, so getSpacing pairs with
				// setSpacing(Spacing). A getter with no such setter is never merged.
				fields.add(new Accessor(getter, type.getMethod("set" + suffix, getter.getReturnType())));
			} catch (NoSuchMethodException e) {
				// Not a read-write property
			}
		}
		// An empty list is cached as well, so a class without read-write properties is not scanned
		// again.
		ACCESSORS.put(type, fields);
		return fields;
	}
}
