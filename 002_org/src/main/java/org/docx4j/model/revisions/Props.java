package org.docx4j.model.revisions;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Marshaller;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.wml.CTParaRPrOriginal;
import org.docx4j.wml.CTRPrChange;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.ParaRPr;
import org.docx4j.wml.ParaRPrChange;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;

/** Conversions between live formatting elements and their record forms. */
final class Props {

    private Props() {}

    /** Parses a record as the matching live element type. */
    static <T> T convert(Object recorded, Class<?> recordedType, String name, Class<T> type) {
        // A missing record gives null rather than an empty element, so callers decide what absence
        // means.
        if (recorded == null) {
            return null;
        }
        try {
            Marshaller m = Context.jc.createMarshaller();
            org.w3c.dom.Document doc = XmlUtils.getNewDocumentBuilder().newDocument();
            m.marshal(new JAXBElement(new QName("http://schemas.openxmlformats.org/wordprocessingml/2006/main", name), (Class) recordedType,
                    recorded), doc);
            // The record and live types share the same element content, so a round trip through a
            // DOM under the given WordprocessingML name re-reads the record as the live type; the
            // result is a new tree with no link to the record.
            return (T) XmlUtils.unmarshal(doc.getDocumentElement(), Context.jc, type);
        } catch (Exception e) {
            throw new RuntimeException("Could not read the recorded " + name + " as "
                    + type.getSimpleName(), e);
        }
    }

    /** Canonical string for comparing property sets, skipping sub-elements. */
    static String canonical(Object value, Class<?> type, String name, Set<String> skip) {
        if (value == null) {
            return "";
        }
        try {
            Marshaller m = Context.jc.createMarshaller();
            org.w3c.dom.Document doc = XmlUtils.getNewDocumentBuilder().newDocument();
            m.marshal(new JAXBElement(new QName("http://schemas.openxmlformats.org/wordprocessingml/2006/main", name), (Class) type, value),
                    doc);
            StringBuilder out = new StringBuilder();
            inner(doc.getDocumentElement(), skip, out);
            return out.toString();
        } catch (Exception e) {
            throw new RuntimeException("Could not compare " + name, e);
        }
    }

    /**
     * Writes attributes sorted by namespace and local name, so two property sets that differ only
     * in attribute order give the same string; namespace declarations are left out.
     */
    static void inner(org.w3c.dom.Element e, Set<String> skip, StringBuilder out) {
        TreeMap<String, String> attributes = new TreeMap<String, String>();
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            org.w3c.dom.Node attr = e.getAttributes().item(i);
            if ("http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI())) {
                continue;
            }
            String name = attr.getLocalName() == null ? attr.getNodeName() : attr.getLocalName();
            // Editing history has no place in the property comparison.
            if (name.startsWith("rsid")) {
                continue;
            }
            attributes.put("{" + attr.getNamespaceURI() + "}" + name, attr.getNodeValue());
        }
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            out.append(' ').append(entry.getKey()).append("=\"").append(entry.getValue())
                    .append('"');
        }
        for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
                // Whitespace-only text is formatting noise from serialisation and would make equal
                // property sets compare unequal.
                if (!c.getNodeValue().trim().isEmpty()) {
                    out.append(c.getNodeValue());
                }
            } else if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                // The skip set applies only at the top level; nested elements are always written
                // in full, since the recursive call passes null.
                if (skip == null || !skip.contains(c.getLocalName())) {
                    out.append("<{").append(c.getNamespaceURI()).append('}').append(c.getLocalName());
                    inner((org.w3c.dom.Element) c, null, out);
                    out.append('>');
                }
            }
        }
    }

    /** The original run properties, as a detached element, or null. */
    static RPr rPrOf(CTRPrChange.RPr recorded) {
        RPr rPr = convert(recorded, CTRPrChange.RPr.class, "rPr", RPr.class);
        // An original run with no properties comes back as null, so the run ends up with no rPr
        // element at all instead of an empty one.
        return rPr == null || Trees.isEmpty(rPr) ? null : rPr;
    }

    static ParaRPr paraRPrOf(CTParaRPrOriginal recorded) {
        return convert(recorded, CTParaRPrOriginal.class, "rPr", ParaRPr.class);
    }

    static PPr pPrOf(PPrBase recorded) {
        return convert(recorded, PPrBase.class, "pPr", PPr.class);
    }

    /**
     * Puts back run properties from the change record's memory of those the run carried before the
     * change; the rPrChange itself comes out either way.
     */
    static void restoreRPr(R run, CTRPrChange change) {
        RPr original = rPrOf(change.getRPr());
        run.setRPr(original);
        if (original != null) {
            original.setParent(run);
        }
    }

    /** Puts back paragraph properties from memory; a paragraph that never had any stays without. */
    static void restorePPr(TrackedChange.Para para, PPrBase recorded, WordprocessingMLPackage pkg) {
        PPr current = para.p.getPPr();
        // With no current properties there is no pPrChange to undo, so nothing is put back.
        if (current == null) {
            return;
        }
        ParaRPr rPr = current.getRPr();
        org.docx4j.wml.SectPr sectPr = current.getSectPr();
        // A change record with no remembered properties means the paragraph had none, so restoring
        // gives an empty PPr that pruning can then remove.
        PPr restored = recorded == null ? new PPr() : pPrOf(recorded);
        if (restored == null) {
            restored = new PPr();
        }
        restored.setRPr(rPr); // the record does not carry the paragraph-mark properties
        if (rPr != null) {
            rPr.setParent(restored);
        }
        // Section properties sit in pPr but describe the section, not the paragraph's formatting,
        // so they carry over from the current properties unchanged.
        restored.setSectPr(sectPr);
        if (sectPr != null) {
            sectPr.setParent(restored);
        }
        // The recorded properties could themselves hold a pPrChange, which would make the restored
        // paragraph still look tracked.
        restored.setPPrChange(null);
        para.p.setPPr(restored);
        restored.setParent(para.p);
        // A restored indentation equal to that of the paragraph list's level is the outline's own
        // doing, not the paragraph's
        dropLevelIndent(para, pkg);
        // A list property without a list level gets level 0 written out
        writeRecordedLevel(para.p.getPPr());
        // Pruning comes last so that removing indentation can still leave the whole PPr empty and
        // dropped.
        pruneParagraph(para.p);
    }

    /** Puts back paragraph-mark formatting, keeping mark insertions, deletions and moves. */
    static void restoreMarkProperties(TrackedChange.Para para, ParaRPrChange change) {
        PPr pPr = para.p.getPPr();
        if (pPr == null || pPr.getRPr() == null) {
            return;
        }
        ParaRPr current = pPr.getRPr();
        ParaRPr restored = change.getRPr() == null ? new ParaRPr() : paraRPrOf(change.getRPr());
        if (restored == null) {
            restored = new ParaRPr();
        }
        // These four mark a tracked insertion, deletion or move of the paragraph mark itself; they
        // are separate revisions and must survive undoing a formatting change.
        restored.setIns(current.getIns());
        restored.setDel(current.getDel());
        restored.setMoveFrom(current.getMoveFrom());
        restored.setMoveTo(current.getMoveTo());
        restored.setRPrChange(null);
        pPr.setRPr(restored);
        restored.setParent(pPr);
        pruneParagraph(para.p);
    }

    /** Removes empty paragraph and paragraph-mark properties. */
    static void pruneParagraph(P p) {
        PPr pPr = p.getPPr();
        if (pPr == null) {
            return;
        }
        // The paragraph-mark properties are pruned first, since an empty rPr left inside would
        // stop the PPr from counting as empty.
        if (pPr.getRPr() != null && Trees.isEmpty(pPr.getRPr())) {
            pPr.setRPr(null);
        }
        if (Trees.isEmpty(pPr)) {
            p.setPPr(null);
        }
    }

    static void pruneRun(R run) {
        if (run.getRPr() != null && Trees.isEmpty(run.getRPr())) {
            run.setRPr(null);
        }
    }

    /** Drops direct indentation which merely reproduces the numbering level's own indentation. */
    private static void dropLevelIndent(TrackedChange.Para para, WordprocessingMLPackage pkg) {
        PPr pPr = para.p.getPPr();
        if (pPr == null || pPr.getNumPr() == null || pPr.getInd() == null) {
            return;
        }
        NumberingDefinitionsPart ndp = null;
        if (pkg != null && pkg.getMainDocumentPart() != null) {
            ndp = pkg.getMainDocumentPart().getNumberingDefinitionsPart();
        }
        if (ndp == null) {
            return;
        }
        org.docx4j.wml.PPrBase.Ind level;
        try {
            // A numbering lookup failure, such as an unknown list id, leaves the indentation as it
            // is rather than failing the restore.
            level = ndp.getInd(pPr.getNumPr());
        } catch (RuntimeException e) {
            return;
        }
        // Only indentation that matches the list level on every member it sets is dropped; partial
        // overrides stay.
        if (level == null || !indentWithin(pPr.getInd(), level)) {
            return;
        }
        pPr.setInd(null);
    }

    /**
     * True if at least one member of {@code ind} is specified and every specified member equals the
     * corresponding member of {@code level}.
     */
    private static boolean indentWithin(org.docx4j.wml.PPrBase.Ind ind, org.docx4j.wml.PPrBase.Ind level) {
        boolean any = false;
        // Reflection covers every indentation member without naming each one; static fields and
        // the parent back-reference are not indentation values.
        for (java.lang.reflect.Field f : org.docx4j.wml.PPrBase.Ind.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || "parent".equals(f.getName())) {
                continue;
            }
            try {
                f.setAccessible(true);
                Object mine = f.get(ind);
                if (mine == null) {
                    continue;
                }
                any = true;
                Object theirs = f.get(level);
                // Values are compared through their string form, so for example BigInteger 720 in
                // both equals regardless of object identity.
                if (theirs == null || !String.valueOf(mine).equals(String.valueOf(theirs))) {
                    return false;
                }
            } catch (RuntimeException | IllegalAccessException e) {
                return false;
            }
        }
        // An Ind with no members set returns false, so an empty indentation is never counted as
        // matching the level.
        return any;
    }

    /** A list property with a non-zero list id but no level of its own gets level 0 written out. */
    private static void writeRecordedLevel(PPr pPr) {
        if (pPr == null) {
            return;
        }
        org.docx4j.wml.PPrBase.NumPr np = pPr.getNumPr();
        if (np == null || np.getNumId() == null || np.getIlvl() != null) {
            return;
        }
        // A list id of 0 takes the paragraph out of numbering, so no level is written for it.
        if (np.getNumId().getVal() == null || np.getNumId().getVal().signum() == 0) {
            return;
        }
        org.docx4j.wml.PPrBase.NumPr.Ilvl ilvl = new org.docx4j.wml.PPrBase.NumPr.Ilvl();
        ilvl.setVal(java.math.BigInteger.ZERO);
        ilvl.setParent(np);
        np.setIlvl(ilvl);
    }
}
