/*
 * Indexes a package's parts by name in sorted order, then decodes each part's XML and each part's
 * relationships on first use and caches the result. dom looks in the parts, then the package
 * relationships part, then any part's relationships part, and decodes by part kind. It passes the
 * JAXB objects and element list to the shared InspectRun, and a part that fails to decode is
 * cached as null. rels reads a relationships part through xml and resolves internal targets
 * against the source part's folder; target, byType and main query those lists.
 */
package org.docx4j.model.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.wml.LenientInteger;
import org.w3c.dom.Element;

/**
 * The package side of an inspection: its parts by name, each part's XML
 * decoded once, and its relationships resolved.
 */
final class InspectPackage {

	/**
	 * One Relationship element, with its target already resolved where it is internal.
	 */
	static final class Rel {

		final String id;
		final String type;
		//  resolved and normalised for an internal target; an external target
		//   as written
		final String target;
		final boolean external;
		final Element element;

		Rel(String id, String type, String target, boolean external,
				Element element) {
			this.id = id;
			// A missing type is stored as empty, so byType and main can call endsWith without a
			// null check.
			this.type = type == null ? "" : type;
			this.target = target;
			this.external = external;
			this.element = element;
		}
	}

	final OpcPackage pkg;
	//  the chain of packages, prefixed to every location
	final List<String> chain;
	final InspectRun run;

	/**
	 * Sorted by name, so partNames and sources always list parts in the same order.
	 */
	private final Map<String, Part> parts = new TreeMap<String, Part>();
	/**
	 * Null values are cached too, so a part that fails to decode is tried only once.
	 */
	private final Map<String, InspectXml.Dom> doms = new HashMap<String, InspectXml.Dom>();
	private final Map<String, List<Rel>> rels = new HashMap<String, List<Rel>>();
	/**
	 * Keyed by element identity, so equal-looking elements from different parts stay apart.
	 */
	private final Map<Element, Object> jaxb = new IdentityHashMap<Element, Object>();

	final Set<String> done = new HashSet<String>();

	InspectPackage(OpcPackage pkg, List<String> chain, InspectRun run) {
		this.pkg = pkg;
		this.chain = new ArrayList<String>(chain);
		this.run = run;
		for (Part p : pkg.getParts().getParts().values()) {
			parts.put(p.getPartName().getName(), p);
		}
	}

	List<String> partNames() {
		return new ArrayList<String>(parts.keySet());
	}

	/**
	 * The package relationships part, then every part name, each followed by
	 * its relationships part.
	 */
	List<String> sources() {
		// The order is the package relationships part first, then each part followed by its own
		// relationships part where one exists.
		List<String> out = new ArrayList<String>();
		if (pkg.getRelationshipsPart() != null) {
			out.add(pkg.getRelationshipsPart().getPartName().getName());
		}
		for (Map.Entry<String, Part> e : parts.entrySet()) {
			out.add(e.getKey());
			RelationshipsPart rp = e.getValue().getRelationshipsPart(false);
			if (rp != null) {
				out.add(rp.getPartName().getName());
			}
		}
		return out;
	}

	String location(String part, String path) {
		// Chain ["a.docx", "x.bin"], part "/word/document.xml" and a null path give
		// "a.docx>x.bin|/word/document.xml|".
		return String.join(">", chain) + "|" + part + "|" + (path == null ? "" : path);
	}

	boolean has(String part) {
		return part != null && parts.containsKey(part);
	}

	Part part(String name) {
		return name == null ? null : parts.get(name);
	}

	String contentType(String part) {
		Part p = parts.get(part);
		return p != null && p.getContentType() != null ? p.getContentType() : null;
	}

	InspectXml.Dom dom(String name) {
		// containsKey is checked instead of a null test, because a part that failed to decode is
		// stored as null.
		if (doms.containsKey(name)) {
			return doms.get(name);
		}
		InspectXml.Dom dom = null;
		Part p = parts.get(name);
		// The package relationships part is not among the indexed parts, so it is matched by name
		// here.
		if (p == null && pkg.getRelationshipsPart() != null
				&& pkg.getRelationshipsPart().getPartName().getName().equals(name)) {
			p = pkg.getRelationshipsPart();
		}
		if (p == null) {
			//  a part's relationships part, by name
			p = relationshipsPart(name);
		}
		try {
			if (p instanceof JaxbXmlPart) {
				@SuppressWarnings("unchecked")
				JaxbXmlPart<Object> jp = (JaxbXmlPart<Object>) p;
				Object root = jp.getJaxbElement();
				// docx4j keeps mc:AlternateContent in the tree and splices nothing at load.
				List<org.docx4j.jaxb.ResolvedAlternateContent> resolved = java.util.Collections.emptyList();
				LenientInteger.beginReport();
				// The finally block pairs endReport with beginReport even when marshalling throws.
				try {
					if (root != null) {
						dom = InspectXml.marshal(root, jp.getJAXBContext(), run);
					}
					// restore runs only when the part recorded resolved alternate content and
					// marshalling produced a DOM.
					if (dom != null && !resolved.isEmpty()) {
						InspectXml.restore(dom, resolved,
								jp.getJAXBContext(), run);
					}
				} finally {
					LenientInteger.endReport();
				}
			} else if (p instanceof CustomXmlDataStoragePart) {
				CustomXmlDataStoragePart cp = (CustomXmlDataStoragePart) p;
				if (cp.getData() != null) {
					dom = InspectXml.of(cp.getData().getDocument());
				}
			} else if (p instanceof XmlPart) {
				dom = InspectXml.of(((XmlPart) p).getDocument());
			} else if (p instanceof BinaryPart && looksLikeXml(((BinaryPart) p).getBytes())) {
				dom = InspectXml.parse(((BinaryPart) p).getBytes());
			}
		} catch (InspectRun.Stop s) {
			// Stop is rethrown so the catch-all below cannot swallow it; any other failure leaves
			// the DOM null.
			throw s;
		} catch (Exception e) {
			//  a part that cannot be decoded has no DOM
			dom = null;
		}
		doms.put(name, dom);
		if (dom != null) {
			// Runs once per part because of the cache, so elements are reported to the run only
			// once.
			jaxb.putAll(dom.jaxb);
			run.elements(dom.elements);
		}
		return dom;
	}

	/** Whether the bytes start with {@code <} after an optional UTF-8 BOM and
	 * whitespace. */
	private static boolean looksLikeXml(byte[] b) {
		if (b == null) {
			return false;
		}
		int i = 0;
		// Skips these three bytes, which the method comment names as a UTF-8 BOM; for those bytes
		// followed by "\n <w", i ends at 5 and the answer is true.
		if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf) {
			i = 3;
		}
		while (i < b.length && Character.isWhitespace(b[i])) {
			i++;
		}
		return i < b.length && b[i] == '<';
	}

	/**
	 * Built once on the first lookup miss; when two parts share a relationships part name, the
	 * first one met is kept.
	 */
	private Map<String, RelationshipsPart> relationshipsParts;

	private RelationshipsPart relationshipsPart(String name) {
		if (relationshipsParts == null) {
			relationshipsParts = new HashMap<String, RelationshipsPart>();
			for (Part p : parts.values()) {
				RelationshipsPart rp = p.getRelationshipsPart(false);
				if (rp != null && !relationshipsParts.containsKey(rp.getPartName().getName())) {
					relationshipsParts.put(rp.getPartName().getName(), rp);
				}
			}
		}
		return relationshipsParts.get(name);
	}

	Element xml(String name) {
		InspectXml.Dom d = dom(name);
		return d == null ? null : d.root();
	}

	String path(String part, Element e) {
		InspectXml.Dom d = dom(part);
		return d == null ? "" : d.paths.of(e);
	}

	Object jaxb(Element e) {
		return jaxb.get(e);
	}

	long storedSize(String name) {
		try {
			// The part store is asked for the name without its leading slash; a missing store or
			// any failure gives 0.
			return pkg.getSourcePartStore() == null ? 0
					: pkg.getSourcePartStore().getPartSize(name.startsWith("/") ? name.substring(1) : name);
		} catch (Exception e) {
			return 0;
		}
	}

	byte[] bytes(String name) {
		Part p = parts.get(name);
		// Null for any part that is not binary.
		return p instanceof BinaryPart ? ((BinaryPart) p).getBytes() : null;
	}

	String relsPart(String part) {
		// "/" stands for the package itself, whose relationships part sits at the package level.
		RelationshipsPart rp = "/".equals(part) ? pkg.getRelationshipsPart()
				: parts.containsKey(part) ? parts.get(part).getRelationshipsPart(false) : null;
		if (rp != null) {
			return rp.getPartName().getName();
		}
		// Without a relationships part the conventional name is derived: "/word/document.xml"
		// becomes "/word/_rels/document.xml.rels".
		int slash = part.lastIndexOf('/');
		return part.substring(0, slash + 1) + "_rels/" + part.substring(slash + 1) + ".rels";
	}

	List<Rel> rels(String part) {
		List<Rel> out = rels.get(part);
		if (out != null) {
			return out;
		}
		out = new ArrayList<Rel>();
		RelationshipsPart rp = "/".equals(part) ? pkg.getRelationshipsPart()
				: parts.containsKey(part) ? parts.get(part).getRelationshipsPart(false) : null;
		if (rp != null) {
			Element root = xml(rp.getPartName().getName());
			// Internal targets are relative to the source part's folder, so "/word/document.xml"
			// gives "/word/".
			String base = "/".equals(part) ? "/" : part.substring(0, part.lastIndexOf('/') + 1);
			for (Element e : InspectXml.children(root)) {
				if (!InspectXml.is(e, "http://schemas.openxmlformats.org/package/2006/relationships",
						"Relationship")) {
					continue;
				}
				boolean external = "External".equals(InspectXml.attr(e, null, "TargetMode"));
				String target = InspectXml.attr(e, null, "Target");
				if (!external && target != null) {
					// Base "/word/" with target "../media/a.png" gives "/media/a.png".
					target = target.startsWith("/") ? normalize(target) : normalize(base + target);
				}
				out.add(new Rel(InspectXml.attr(e, null, "Id"), InspectXml.attr(e, null, "Type"),
						target, external, e));
			}
		}
		// Cached even when empty, so a part without relationships is looked up only once.
		rels.put(part, out);
		return out;
	}

	//  resolves "." and ".." segments into an absolute part name
	static String normalize(String path) {
		List<String> steps = new ArrayList<String>();
		for (String s : path.split("/")) {
			if (s.isEmpty() || s.equals(".")) {
				continue;
			}
			if (s.equals("..")) {
				// A ".." above the root is dropped, so "/../a" gives "/a".
				if (!steps.isEmpty()) {
					steps.remove(steps.size() - 1);
				}
			} else {
				steps.add(s);
			}
		}
		return "/" + String.join("/", steps);
	}

	String target(String part, String id) {
		if (id == null) {
			return null;
		}
		// The first relationship with the id wins.
		for (Rel r : rels(part)) {
			if (id.equals(r.id)) {
				return r.target;
			}
		}
		return null;
	}

	/**
	 * A null part gives an empty list; external targets and missing targets are skipped.
	 */
	List<String> byType(String part, String suffix) {
		List<String> out = new ArrayList<String>();
		if (part == null) {
			return out;
		}
		for (Rel r : rels(part)) {
			if (!r.external && r.type.endsWith(suffix) && r.target != null) {
				out.add(r.target);
			}
		}
		return out;
	}

	/**
	 * The first internal package relationship whose type ends in /officeDocument gives the main
	 * part.
	 */
	String main() {
		for (Rel r : rels("/")) {
			if (!r.external && r.type.endsWith("/officeDocument")) {
				return r.target;
			}
		}
		return null;
	}
}
