/*
 * Works out which glossary entry a content control's placeholder should point to, and creates
 * whatever is missing along the way. referenceFor is the entry point. It first adds the
 * PlaceholderText style to the main styles. It keeps the control's existing reference if that
 * entry resolves. Otherwise it picks a default entry from the control's kind, or, for plain text,
 * an entry built from a configured run, and adds it through ensureGlossary, docPartOf and addEntry
 * before writing the name back with setReference. entryOf and nameOf find entries by their w:name
 * value, and contentOf reads an entry back as detached paragraph copies.
 */
package org.docx4j.model.datastorage;

import jakarta.xml.bind.JAXBElement;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.GlossaryDocumentPart;
import org.docx4j.wml.Body;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTDocPart;
import org.docx4j.wml.CTDocPartBehavior;
import org.docx4j.wml.CTDocPartBehaviors;
import org.docx4j.wml.CTDocPartCategory;
import org.docx4j.wml.CTDocPartGallery;
import org.docx4j.wml.CTDocPartName;
import org.docx4j.wml.CTDocPartPr;
import org.docx4j.wml.CTDocPartType;
import org.docx4j.wml.CTDocPartTypes;
import org.docx4j.wml.CTDocParts;
import org.docx4j.wml.CTGuid;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.CTPlaceholder;
import org.docx4j.wml.GlossaryDocument;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.ProofErr;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.STDocPartBehavior;
import org.docx4j.wml.STDocPartGallery;
import org.docx4j.wml.STDocPartType;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Placeholder text for content controls, kept as entries in the glossary
 * document part and referenced from each control's
 * <code>w:placeholder</code>, so that many controls can share one entry.
 */
public final class PlaceholderEntries {

  private static final Logger log = LoggerFactory.getLogger(PlaceholderEntries.class);

	public static final String DEFAULT_ENTRY = "DefaultPlaceholder_-1854013440";
	public static final String DEFAULT_TEXT = "Click or tap here to enter text.";
	/**
	 * Style id written into each created default entry's run and added by ensureStyles to any
	 * styles part that lacks it.
	 */
	public static final String PLACEHOLDER_STYLE = "PlaceholderText";

	private PlaceholderEntries() { }


	/**
	 * 
	 * @param pkg
	 * @param sdtPr
	 * @return The name of the control's glossary entry, after making room
	 *         for it if need be: the glossary part, the
	 *         <code>PlaceholderText</code> style the entry's run leans on,
	 *         and <code>w:placeholder</code> on the control.
	 *         
	 *         May be null if
	 *         <ul>
	 *           <li>pkg is null; or</li>
	 *           <li>sdtPr is null; or</li>
	 *           <li>the package has no main document part; or</li>
	 *           <li>the control is of a kind which has no default entry; or</li>
	 *           <li>an error occurred
	 *           </li>
	 *        </ul>
	 */
	public static String referenceFor(WordprocessingMLPackage pkg,
	                                     SdtPr sdtPr) {

		// Null inputs give null rather than an exception.
		if (pkg == null || sdtPr == null) return null;
		
      if (pkg.getMainDocumentPart()==null) return null;

		try {
			// Runs before the kind check, so the style is added to the main styles even when the
			// method then returns null, for example for a checkbox control.
			ensurePlaceholderStyle(pkg);

			// Null when the control has no w:placeholder, empty when that element names no entry.
			String name = nameOf(sdtPr);
			GlossaryDocumentPart glossary = pkg.getMainDocumentPart()
					.getGlossaryDocumentPart();
			// An existing reference is kept only if the glossary really holds it; entryOf also
			// returns null when there is no glossary part, so a dangling name falls through to the
			// defaults.
			if (name != null && !name.isEmpty()
					&& entryOf(glossary, name) != null) {
				return name;
			}

			// Example: a control with a w:date child gets DATE; a checkbox gets null, so no entry
			// is created and no reference is written.
			DefaultEntry kind = defaultEntryFor(sdtPr);
			if (kind == null) {
				return null;
			}
			
			// The configured run is read afresh on every call, and only for plain text controls;
			// other kinds always use their fixed default entry.
			R configuredPlaceholder = kind == TEXT ? configuredPlaceholderRun() : null;
			String refName = null;
			// No configured or readable run means plain text controls fall back to the TEXT
			// default entry.
			if (configuredPlaceholder==null || kind!=TEXT) {
				refName = ensureDefaultEntry(pkg, kind);
			} else {	
				refName = ensureEntryFor(pkg, configuredPlaceholder);
			}						

			if (refName == null) {
				return null;
			}
			// The control is rewritten only when its name differs from the chosen one; the log
			// line appears only when an old, non-empty name failed to resolve.
			if (!refName.equals(name)) {
				if (name != null && !name.isEmpty()) {
					log.info("Placeholder entry " + name
							+ " is not in the glossary; the control names "
							+ refName + " instead");
				}
				setReference(sdtPr, refName);
			}
			return refName;

		} catch (Exception e) {
			// Eg Docx4JException
			log.error(e.getMessage(), e);
			// Any exception, including one from adding parts, becomes null, but a style or
			// glossary part already added stays in the package.
			return null;
		}
	}	

	/**
	 * The entry's content as copies of its top level paragraphs, without
	 * paragraph properties, proofing marks or bookmark anchors.
	 * 
	 * @param pkg
	 * @param entry
	 * @return the entry's paragraphs, or null if pkg or entry is null, or
	 *         the package has no main document part, or the entry isn't in
	 *         the glossary, or has no paragraphs.
	 */
	public static List<P> contentOf(WordprocessingMLPackage pkg,
	                                   String entry) {

		if (pkg == null || entry == null) return null;
		
      if (pkg.getMainDocumentPart()==null) return null;		
		
		// Null when the package has no glossary part or no entry by that name.
		CTDocPart part = entryOf(
				pkg.getMainDocumentPart().getGlossaryDocumentPart(), entry);
		if (part == null || part.getDocPartBody() == null) {
			return null;
		}
		List<P> blocks = new ArrayList<>();
		// Only top-level paragraphs are kept; tables or other block content in the entry body are
		// skipped.
		for (Object child : part.getDocPartBody().getContent()) {
			Object block = XmlUtils.unwrap(child);
			if (!(block instanceof P)) {
				continue;
			}
			/* A copy, so that one entry can serve many controls. */
			P copy = XmlUtils.deepCopy((P) block);
			// Cleared on the copy only; the glossary entry keeps its paragraph properties.
			copy.setPPr(null);
			// drop proofErr and bookmark anchors
			Iterator<Object> runs = copy.getContent().iterator();
			while (runs.hasNext()) {
				Object run = XmlUtils.unwrap(runs.next());
				if (run instanceof ProofErr
						|| run instanceof CTBookmark
						|| run instanceof CTMarkupRange) {
					runs.remove();
				}
			}
			blocks.add(copy);
		}
		// An empty result is turned into null, so callers need only one check.
		return blocks.isEmpty() ? null : blocks;
	}

	/*
	 * The entry name in the control: null if it has no w:placeholder,
	 * empty if that names no entry.
	 */
	public static String nameOf(SdtPr sdtPr) {

		// sdtPr must be non-null; referenceFor checks this before calling.
		CTPlaceholder ph = placeholderOf(sdtPr);
		if (ph == null) {
			return null;
		}
		// Example: a w:placeholder whose w:docPart has w:val "X" gives "X"; a w:placeholder with
		// no docPart, or one whose docPart has no val, gives "".
		return ph.getDocPart() != null && ph.getDocPart().getVal() != null
				? ph.getDocPart().getVal() : "";
	}

	private static CTPlaceholder placeholderOf(SdtPr sdtPr) {

		for (Object child : sdtPr.getRPrOrAliasOrLock()) {
			Object unwrapped = XmlUtils.unwrap(child);
			if (unwrapped instanceof CTPlaceholder) {
				return (CTPlaceholder) unwrapped;
			}
		}
		return null;
	}

	/**
	 * Creates w:placeholder when it is absent, then sets its docPart name, replacing any name
	 * already there.
	 */
	public static void setReference(SdtPr sdtPr, String name) {

		ObjectFactory factory = Context.getWmlObjectFactory();
		CTPlaceholder ph = placeholderOf(sdtPr);

		if (ph == null) {
			ph = factory.createCTPlaceholder();
			JAXBElement<CTPlaceholder> element = factory
					.createSdtPrPlaceholder(ph);

			// insert before showingPlcHdr, dataBinding or temporary, else append
			List<Object> siblings = sdtPr.getRPrOrAliasOrLock();
			// Stays at the end of the list unless one of the three named siblings is found.
			int position = siblings.size();
			for (int i = 0; i < siblings.size(); i++) {
				Object sibling = siblings.get(i);
				// Only JAXBElement children have names to compare; other children are passed over.
				String local = sibling instanceof JAXBElement
						? ((JAXBElement<?>) sibling).getName().getLocalPart()
						: null;
				if ("showingPlcHdr".equals(local) || "dataBinding".equals(local)
						|| "temporary".equals(local)) {
					// The first match wins. Example: with children [alias, id, showingPlcHdr] the
					// placeholder goes in at index 2, ahead of showingPlcHdr.
					position = i;
					break;
				}
			}
			siblings.add(position, element);
			ph.setParent(sdtPr);
		}
		org.docx4j.wml.CTPlaceholder.DocPart dp = ph.getDocPart();
		// An existing placeholder without a docPart gets one before its name is set.
		if (dp==null) {
			dp = factory.createCTPlaceholderDocPart();
			ph.setDocPart(dp);
		}
		dp.setVal(name);
	}

	/**
	 * A default glossary entry: its name and its placeholder text.
	 */
	public static final class DefaultEntry {

		/**
		 * The name entryOf matches against w:name; text is the content of the run that
		 * ensureDefaultEntry creates.
		 */
		public final String name;
		public final String text;

		DefaultEntry(String name, String text) {

			this.name = name;
			this.text = text;
		}
	}

	/**
	 * The entry for plain text controls.
	 */
	public static final DefaultEntry TEXT = new DefaultEntry(
			"DefaultPlaceholder_-1854013440",
			"Click or tap here to enter text.");

	/**
	 * Each kind has its own entry name; ensureDefaultEntry adds it once per glossary, and later
	 * calls find it by name.
	 */
	public static final DefaultEntry DATE = new DefaultEntry(
			"DefaultPlaceholder_-1854013437",
			"Click or tap to enter a date.");

	public static final DefaultEntry LIST = new DefaultEntry(
			"DefaultPlaceholder_-1854013438",
			"Choose an item.");

	public static final DefaultEntry BUILDING_BLOCK = new DefaultEntry(
			"DefaultPlaceholder_-1854013436",
			"Choose a building block.");

	public static final DefaultEntry REPEATING_SECTION_ITEM = new DefaultEntry(
			"DefaultPlaceholder_-1854013435",
			"Enter any content that you want to repeat, including other content"
					+ " controls. You can also insert this control around table"
					+ " rows in order to repeat parts of a table.");

	/*
	 * The default entry for the control's kind; null for kinds which get
	 * none, TEXT if no kind is given.
	 */
	public static DefaultEntry defaultEntryFor(SdtPr sdtPr) {

		// The first child whose local name matches a kind decides the result; children that are
		// not JAXBElements are skipped.
		for (Object child : sdtPr.getRPrOrAliasOrLock()) {
			if (!(child instanceof JAXBElement)) {
				continue;
			}
			String local = ((JAXBElement<?>) child).getName().getLocalPart();
			switch (local) {
			case "date":
				return DATE;
			case "comboBox":
			case "dropDownList":
				return LIST;
			case "docPartList":
				return BUILDING_BLOCK;
			case "repeatingSectionItem":
				return REPEATING_SECTION_ITEM;
			case "bibliography":
			case "citation":
			case "docPartObj":
			case "equation":
			case "group":
			case "repeatingSection":
			case "checkbox":
			case "picture":
			case "entityPicker":
				return null; // no default entry for these
			default:
				// not a kind element; keep looking
			}
		}
		// Reached when no child names a kind. Example: a control with only alias and tag children,
		// or with a text child, which the switch does not list, gets TEXT.
		return TEXT;
	}

	/**
	 * The glossary entry with the given name, or null if there is none.
	 */
	public static CTDocPart entryOf(GlossaryDocumentPart glossary,
	                                   String name) {

		// A null glossary means the package has no glossary part yet.
		if (glossary == null || name == null) {
			return null;
		}
		GlossaryDocument contents;
		try {
			// A failure to load the contents is logged and treated as "no such entry".
			contents = glossary.getContents();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
		if (contents == null || contents.getDocParts() == null) {
			return null;
		}
		// Linear scan that returns the first entry with the name, so a later duplicate is never
		// returned.
		for (CTDocPart part : contents.getDocParts().getDocPart()) {
			if (name.equals(nameOf(part))) {
				return part;
			}
		}
		return null;
	}

	/**
	 * part must be non-null; gives the first w:name among the entry's properties, or null if there
	 * is none.
	 */
	public static String nameOf(CTDocPart part) {

		if (part.getDocPartPr() == null) {
			return null;
		}
		for (Object child : part.getDocPartPr().getNameOrStyleOrCategory()) {
			Object unwrapped = XmlUtils.unwrap(child);
			if (unwrapped instanceof CTDocPartName) {
				return ((CTDocPartName) unwrapped).getVal();
			}
		}
		return null;
	}

	/*
	 * Adds the kind's default entry to the glossary if it is missing.
	 */
	private static String ensureDefaultEntry(WordprocessingMLPackage pkg,
			DefaultEntry kind) throws Exception {

		// Creates the glossary part and its styles if they are missing.
		GlossaryDocumentPart glossary = ensureGlossary(pkg);

		// Matched by name only; an entry that already has this name is reused whatever text it
		// holds.
		if (entryOf(glossary, kind.name) == null) {
			// The run uses the PlaceholderText style, which ensureGlossary has just made sure
			// exists in the glossary styles.
			R run = Context.getWmlObjectFactory().createR();
			RPr rPr = Context.getWmlObjectFactory().createRPr();
			RStyle rStyle = Context.getWmlObjectFactory().createRStyle();
			rStyle.setVal(PLACEHOLDER_STYLE);
			rPr.setRStyle(rStyle);
			run.setRPr(rPr);
			Text t = Context.getWmlObjectFactory().createText();
			t.setValue(kind.text);
			run.getContent().add(t);
			// Each new entry gets a fresh random GUID.
			addEntry(glossary, docPartOf(kind.name, newGuid(), run));
			log.info("Glossary entry " + kind.name + " added");
		}
		return kind.name;
	}

	/*
	 * An entry holding the configured placeholder run: an existing entry
	 * with just that run is reused, else one is added under a random name.
	 */
	private static String ensureEntryFor(WordprocessingMLPackage pkg, R r) throws Exception {

		GlossaryDocumentPart glossary = ensureGlossary(pkg);

		// Runs are compared as serialised XML, so only an identical serialisation counts as the
		// same run.
		String mine = XmlUtils.marshaltoString(r, true, false);
		GlossaryDocument contents = glossary.getContents();
		if (contents.getDocParts() != null) {
			for (CTDocPart part : contents.getDocParts().getDocPart()) {
				String name = nameOf(part);
				if (name == null || part.getDocPartBody() == null) {
					continue;
				}
				List<Object> body = part.getDocPartBody().getContent();
				// Only an entry whose body is exactly one paragraph holding exactly one run can
				// match. Example: a paragraph with a proofErr beside the run has two children, is
				// skipped, and a new entry is added.
				if (body.size() != 1) {
					continue;
				}
				Object p = XmlUtils.unwrap(body.get(0));
				if (!(p instanceof P) || ((P) p).getContent().size() != 1) {
					continue;
				}
				Object res = XmlUtils.unwrap(((P) p).getContent().get(0));
				if (res instanceof R
						&& mine.equals(XmlUtils.marshaltoString(res, true, false))) {
					return name;
				}
			}
		}
		// Random UUID with hyphens removed and upper-cased, giving 32 hex characters.
		String name = java.util.UUID.randomUUID().toString()
				.replace("-", "").toUpperCase();
		// A deep copy, so the entry does not share the run object it was given.
		addEntry(glossary, docPartOf(name, newGuid(), XmlUtils.deepCopy(r)));
		log.info("Glossary entry " + name + " added for the configured placeholder");
		return name;
	}

	private static String newGuid() {
		// Upper-case hyphenated UUID wrapped in braces.
		return "{" + java.util.UUID.randomUUID().toString().toUpperCase() + "}";
	}

	private static void addEntry(GlossaryDocumentPart glossary,
	                                CTDocPart part) throws Exception {

		GlossaryDocument contents = glossary.getContents();
		// The docParts container is created on demand for a glossary that has none.
		if (contents.getDocParts() == null) {
			CTDocParts parts = Context.getWmlObjectFactory().createCTDocParts();
			contents.setDocParts(parts);
			parts.setParent(contents);
		}
		contents.getDocParts().getDocPart().add(part);
		part.setParent(contents.getDocParts());
	}

	private static CTDocPart docPartOf(String name, String guid, R content) {

		// Builds an entry in the General category of the placeholder gallery, with type bbPlcHdr,
		// behavior content and the given GUID; its body is a single paragraph holding the given
		// run.
		ObjectFactory f = Context.getWmlObjectFactory();

		CTDocPart part = f.createCTDocPart();
		CTDocPartPr pr = f.createCTDocPartPr();
		part.setDocPartPr(pr);

		CTDocPartName n = f.createCTDocPartName();
		n.setVal(name);
		pr.getNameOrStyleOrCategory().add(n);

		CTDocPartCategory category = f.createCTDocPartCategory();
		CTDocPartCategory.Name categoryName = f.createCTDocPartCategoryName();
		categoryName.setVal("General");
		category.setName(categoryName);
		CTDocPartGallery gallery = f.createCTDocPartGallery();
		gallery.setVal(STDocPartGallery.PLACEHOLDER);
		category.setGallery(gallery);
		pr.getNameOrStyleOrCategory().add(category);

		CTDocPartTypes types = f.createCTDocPartTypes();
		CTDocPartType docPartType = f.createCTDocPartType();
		docPartType.setVal(STDocPartType.BB_PLC_HDR);
		types.getType().add(docPartType);
		pr.getNameOrStyleOrCategory().add(types);

		CTDocPartBehaviors behaviors = f.createCTDocPartBehaviors();
		CTDocPartBehavior behavior = f.createCTDocPartBehavior();
		behavior.setVal(STDocPartBehavior.CONTENT);
		behaviors.getBehavior().add(behavior);
		pr.getNameOrStyleOrCategory().add(behaviors);

		CTGuid g = f.createCTGuid();
		g.setVal(guid);
		pr.getNameOrStyleOrCategory().add(g);

		Body body = f.createBody();
		P p = f.createP();
		p.getContent().add(content);
		body.getContent().add(p);
		part.setDocPartBody(body);

		return part;
	}

	/**
	 * The package must have a main document part; referenceFor checks this. An existing glossary
	 * is kept, and its styles are checked on every call.
	 */
	static GlossaryDocumentPart ensureGlossary(WordprocessingMLPackage pkg) throws Exception {

		org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart mdp = pkg.getMainDocumentPart();
		GlossaryDocumentPart glossary = mdp.getGlossaryDocumentPart();
		if (glossary == null) {
			glossary = new GlossaryDocumentPart();
			GlossaryDocument contents = Context.getWmlObjectFactory().createGlossaryDocument();
			CTDocParts parts = Context.getWmlObjectFactory().createCTDocParts();
			contents.setDocParts(parts);
			parts.setParent(contents);
			glossary.setJaxbElement(contents);
			// Links the new glossary part to the main document part.
			mdp.addTargetPart(glossary);
			log.info("Glossary document part added, for the placeholder entries");
		}
		ensureGlossaryStyles(glossary);
		return glossary;
	}

	/**
	 * Does nothing when the main document has no styles part; unlike the glossary, no styles part
	 * is created here.
	 */
	public static void ensurePlaceholderStyle(WordprocessingMLPackage pkg) {

		if (pkg == null
				|| pkg.getMainDocumentPart() == null) {
			return;
		}
		org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart sdp = pkg
				.getMainDocumentPart().getStyleDefinitionsPart();
		if (sdp == null) {
			return;
		}
		try {
			Styles styles = sdp.getContents();
			if (styles == null) {
				return;
			}
			ensureStyles(styles);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private static void ensureGlossaryStyles(GlossaryDocumentPart glossary) throws Exception {

		org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart sdp = glossary
				.getStyleDefinitionsPart();
		// A glossary without styles gets its own styles part under the glossary folder.
		if (sdp == null) {
			sdp = new org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart(
					new org.docx4j.openpackaging.parts.PartName("/word/glossary/styles.xml"));
			sdp.setJaxbElement(Context.getWmlObjectFactory().createStyles());
			glossary.addTargetPart(sdp);
		}
		Styles styles = sdp.getContents();
		// A styles part that has no contents gets an empty Styles element.
		if (styles == null) {
			styles = Context.getWmlObjectFactory().createStyles();
			sdp.setJaxbElement(styles);
		}
		ensureStyles(styles);
	}

	private static void ensureStyles(Styles styles) {

		// Looks only at style ids, so existing styles with these ids are left as they are even if
		// defined differently.
		boolean hasDefault = false;
		boolean hasPlaceholder = false;
		for (Style s : styles.getStyle()) {
			if ("DefaultParagraphFont".equals(s.getStyleId())) {
				hasDefault = true;
			}
			if (PLACEHOLDER_STYLE.equals(s.getStyleId())) {
				hasPlaceholder = true;
			}
		}
		// DefaultParagraphFont is added first because the PlaceholderText style is based on it.
		if (!hasDefault) {
			Style s = defaultParagraphFont();
			styles.getStyle().add(s);
			s.setParent(styles);
		}
		if (!hasPlaceholder) {
			Style s = placeholderText();
			styles.getStyle().add(s);
			s.setParent(styles);
		}
	}

	private static Style defaultParagraphFont() {

		ObjectFactory f = Context.getWmlObjectFactory();
		Style s = f.createStyle();
		s.setType("character");
		// Marked as the default character style, hidden until used.
		s.setDefault(Boolean.TRUE);
		s.setStyleId("DefaultParagraphFont");
		org.docx4j.wml.Style.Name name = f.createStyleName();
		name.setVal("Default Paragraph Font");
		s.setName(name);
		Style.UiPriority pri = f.createStyleUiPriority();
		pri.setVal(BigInteger.ONE);
		s.setUiPriority(pri);
		s.setSemiHidden(new BooleanDefaultTrue());
		s.setUnhideWhenUsed(new BooleanDefaultTrue());
		return s;
	}

	private static Style placeholderText() {

		ObjectFactory f = Context.getWmlObjectFactory();
		Style s = f.createStyle();
		s.setType("character");
		s.setStyleId(PLACEHOLDER_STYLE);
		org.docx4j.wml.Style.Name name = f.createStyleName();
		name.setVal("Placeholder Text");
		s.setName(name);
		org.docx4j.wml.Style.BasedOn basedOn = f.createStyleBasedOn();
		basedOn.setVal("DefaultParagraphFont");
		s.setBasedOn(basedOn);
		Style.UiPriority pri = f.createStyleUiPriority();
		// A high UI priority value, with the style unhidden when used.
		pri.setVal(BigInteger.valueOf(99));
		s.setUiPriority(pri);
		s.setUnhideWhenUsed(new BooleanDefaultTrue());
		RPr rPr = f.createRPr();
		org.docx4j.wml.Color grey = f.createColor();
		// Grey text colour as a hex RGB value.
		grey.setVal("666666");
		rPr.setColor(grey);
		s.setRPr(rPr);
		return s;
	}

	/**
	 * The run named by the property docx4j.model.datastorage.placeholder (a classpath resource
	 * holding one w:r), or null when the property is unset or names nothing readable.
	 */
	static R configuredPlaceholderRun() {
		// Read on every call, so a change to the property takes effect at the next call.
		String resource = org.docx4j.Docx4jProperties.getProperty("docx4j.model.datastorage.placeholder");
		if (resource == null || resource.trim().isEmpty()) {
			return null;
		}
		// Try-with-resources closes the stream even when unmarshalling fails.
		try (java.io.InputStream is = org.docx4j.utils.ResourceUtils.getResourceViaProperty(
				"docx4j.model.datastorage.placeholder", resource)) {
			Object o = XmlUtils.unwrap(XmlUtils.unmarshal(is));
			// Content that is not a w:r gives null, so plain text controls fall back to the TEXT
			// default.
			return o instanceof R ? (R) o : null;
		} catch (Exception e) {
			// Logged as a warning; the null return lets referenceFor use the default entry
			// instead.
			log.warn("Placeholder run " + resource + " not read: " + e.getMessage());
			return null;
		}
	}
}
