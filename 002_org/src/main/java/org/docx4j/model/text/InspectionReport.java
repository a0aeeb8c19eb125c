package org.docx4j.model.text;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The human-facing rendering of an {@link Inspection}, in Markdown. Findings are grouped: what Office
 * would fetch or run first, then what is in the text but not seen, then what the file carries but the
 * text leaves out, then the rest.
 *
 * <p>Every value taken from the file is written inside a code span, and a backtick inside it is matched
 * with a longer fence rather than escaped. Text written as prose, such as the title, is escaped.
 */
public final class InspectionReport {

  /** Most code points listed after an excerpt. */
  private static final int CODE_POINTS = 24;

  /** A short description for each finding kind, written beside the kind's identifier. */
  static final Map<String, String> PHRASES;

  static {
    // Kinds with no entry here are still written, just without a description.
    Map<String, String> m = new HashMap<>();
    m.put("text.near_background", "text in a colour within the threshold of its background");
    m.put("text.tiny", "text drawn under 2pt");
    m.put("text.formatting_join",
        "a number the plain text fuses from struck, raised or lowered digits and their neighbour");
    m.put("chars.zero_width", "zero-width characters");
    m.put("chars.tag", "tag characters, U+E0000 to U+E007F");
    m.put("chars.bidi", "bidirectional control characters");
    m.put("chars.private_use", "private-use characters outside a symbol font");
    m.put("font.glyph_blank", "a character an embedded font draws as nothing");
    m.put("font.glyph_mismatch", "a character an embedded font draws as another");
    m.put("paragraph.collapsed", "the body of a heading collapsed on open");
    m.put("shape.zero_size", "a shape of no extent");
    m.put("shape.off_page", "a shape wholly off the page");
    m.put("shape.hidden", "a shape marked hidden");
    m.put("smartart.data", "SmartArt data its drawing does not show");
    m.put("text.hidden", "hidden text");
    m.put("paragraph.hidden", "a hidden paragraph");
    m.put("revision.deleted", "deleted text, a tracked change");
    m.put("revision.moved_from", "text moved from here, a tracked change");
    m.put("mce.branch", "content in an alternative an older Office would show");
    m.put("story.unused", "a header, footer, note or comment nothing references");
    m.put("sdt.stored_surface", "a bound control's stored text, differing from its value");
    m.put("field.code", "a field's instruction");
    m.put("fields.auto_update", "a field Word recomputes on open");
    m.put("fields.print_update", "fields updated before printing");
    m.put("glossary", "a glossary entry");
    m.put("alt_text.description", "a picture's or shape's description");
    m.put("alt_text.title", "a picture's or shape's title");
    m.put("alt_text.name", "a picture's or shape's name");
    m.put("image.svg_text", "text an SVG image draws");
    m.put("image.metafile_text", "text a WMF or EMF image draws");
    m.put("embedded.sheet_hidden", "a hidden sheet of an embedded workbook");
    m.put("embedded.sheet_very_hidden", "a very hidden sheet of an embedded workbook");
    m.put("embedded.slide_hidden", "a hidden slide of an embedded presentation");
    m.put("embedded.row_hidden", "a hidden row of an embedded workbook");
    m.put("embedded.column_hidden", "a hidden column of an embedded workbook");
    m.put("embedded.notes", "speaker notes of an embedded presentation");
    m.put("comment", "a comment");
    m.put("header_footer", "a header or footer a section uses");
    m.put("watermark", "a watermark");
    m.put("doc_vars", "document variables");
    m.put("custom_xml", "a custom XML part");
    m.put("properties", "the document's properties");
    m.put("field.external", "a field that fetches from outside the file");
    m.put("settings.update_fields", "fields updated on open");
    m.put("relationship.external",
        "an external target: a linked image, template, data source, link or subdocument");
    m.put("part.macro", "a macro project");
    m.put("part.activex", "an ActiveX control");
    m.put("altchunk.script", "a script or event handler in an HTML chunk");
    m.put("altchunk.external_ref", "an external reference in an HTML chunk");
    m.put("hyperlink.web", "a web or mail link");
    m.put("note", "a footnote or endnote");
    m.put("sdt.placeholder", "a control showing its placeholder");
    m.put("chart.cached", "a chart's cached strings");
    m.put("text.web_hidden", "text hidden in Web Layout only");
    m.put("altchunk", "an imported chunk");
    m.put("object.embedded", "an embedded object");
    m.put("font.embedded", "an embedded font the text is drawn in");
    m.put("ink", "an ink part, perhaps handwriting");
    m.put("people", "the authors' identities");
    m.put("revision.author", "an author of tracked changes");
    m.put("rsids", "revision-session identifiers");
    m.put("part.unknown", "a part of an unknown kind");
    m.put("value.out_of_range", "an attribute value outside the width Word stores it in");
    PHRASES = Collections.unmodifiableMap(m);
  }

  private InspectionReport() {
  }

  /**
   * The readable report of an inspection, with no title.
   *
   * @param inspection what a file yielded
   * @return greppable Markdown
   */
  public static String markdown(Inspection inspection) {
    return markdown(inspection, null);
  }

  /**
   * The readable report of an inspection, under the default options, for plain text, with the
   * capabilities on the class path.
   *
   * @param inspection what a file yielded
   * @param title the heading's subject, such as the file name
   * @return greppable Markdown
   */
  public static String markdown(Inspection inspection, String title) {
    return markdown(inspection, new TextOptions(), Inspection.Format.PLAIN, Inspection.capabilitiesOnClassPath(),
        title);
  }

  /**
   * The readable report, with the findings grouped and counted under the given parameters, which are
   * named in the report beside the counts.
   *
   * @param inspection what a file yielded
   * @param options the parameters the lenses ran under
   * @param format the text the headline counts are for
   * @param capabilities what was on the class path
   * @param title the heading's subject, such as the file name
   * @return greppable Markdown
   */
  public static String markdown(Inspection inspection, TextOptions options, Inspection.Format format,
      Set<Inspection.Capability> capabilities, String title) {
    if (inspection == null) {
      throw new IllegalArgumentException("No inspection");
    }
    // Missing parameters fall back to the defaults, plain text and no capabilities.
    TextOptions opt = options == null ? new TextOptions() : options;
    Inspection.Format fmt = format == null ? Inspection.Format.PLAIN : format;
    Set<Inspection.Capability> caps = capabilities == null ? Collections.<Inspection.Capability>emptySet() : capabilities;

    // Each finding's line goes to its group's section, and the group's count goes up by one.
    EnumMap<Group, StringBuilder> sections = new EnumMap<Group, StringBuilder>(Group.class);
    for (Group g : Group.values()) {
      sections.put(g, new StringBuilder());
    }
    EnumMap<Group, Integer> counted = new EnumMap<Group, Integer>(Group.class);
    for (Group g : Group.values()) {
      counted.put(g, 0);
    }

    // Grouping depends on the options, format and capabilities, so the same finding can land in a
    // different section under other parameters.
    for (InspectFinding f : inspection.findings()) {
      Group g = f.group(opt, fmt, caps);
      sections.get(g).append(line(f));
      counted.put(g, counted.get(g) + 1);
    }

    StringBuilder b = new StringBuilder();
    // The title is escaped as prose, so a file name with "#" or "*" cannot add a heading or
    // emphasis.
    b.append("# Inspection").append(title == null || title.isEmpty() ? "" : ": " + plain(title)).append("\n\n");

    // The verdict, then the totals under the given parameters.
    Inspection.Counts c = inspection.counts(opt, fmt, caps);
    if (inspection.status() == Inspection.Status.COMPLETE) {
      b.append("**Complete**: every story, part and payload was inspected.");
    } else {
      b.append("**Partial**: a limit stopped the inspection, or a payload could not be read (see "
          + "Skipped and undecided); the counts are lower bounds.");
    }
    // This total counts every finding. The per-group counts that follow come from counts() under
    // the given parameters.
    b.append(" Findings: ").append(inspection.findings().size()).append(".\n\n");
    // The counts are stated with the format, options and capabilities that produced them.
    b.append("Groups and counts are for ").append(formatName(fmt)).append(" extracted under ")
        .append(optionsPhrase(opt));
    if (!caps.isEmpty()) {
      b.append(" with ");
      String sep = "";
      // The capabilities are listed in the set's iteration order, so the order in the report
      // follows whatever Set was passed.
      for (Inspection.Capability cap : caps) {
        b.append(sep).append(code(cap.name().toLowerCase(Locale.ROOT)));
        sep = ", ";
      }
    }
    b.append(": unseen ").append(c.getUnseen())
        .append(", omitted ").append(c.getOmitted())
        .append(", active ").append(c.getActive())
        .append(", info ").append(c.getInfo())
        .append(c.isLowerBound() ? " (lower bounds)" : "")
        .append(". The wording of this report is docx4j's and not normative; the identifiers, "
            + "groups and reveals are the WD's.\n");

    // Sections are written in a fixed order, Active first, whatever order the Group enum declares.
    section(b, "Active", counted.get(Group.ACTIVE), "what Office would fetch or run, whatever the " +
        "options", sections.get(Group.ACTIVE));
    section(b, "Unseen", counted.get(Group.UNSEEN), "in the text, and not seen by a person as the "
        + "text says it", sections.get(Group.UNSEEN));
    section(b, "Omitted", counted.get(Group.OMITTED), "in the file, and left out of the text",
        sections.get(Group.OMITTED));
    section(b, "Info", counted.get(Group.INFO), "the inventory, and content in the text that a " +
        "person sees", sections.get(Group.INFO));

    b.append("\n## Skipped and undecided\n\n");
    if (inspection.skipped().isEmpty() && inspection.skippedBeyond() == 0
        && inspection.undecided().isEmpty()) {
      b.append("None.\n");
    } else {
      for (Inspection.Entry e : inspection.skipped()) {
        b.append("- skipped: ").append(code(e.getReason())).append(" at ")
            .append(code(e.getLocation())).append('\n');
      }
      if (inspection.skippedBeyond() > 0) {
        b.append("- and ").append(inspection.skippedBeyond()).append(" more skipped\n");
      }
      for (Inspection.Entry e : inspection.undecided()) {
        b.append("- undecided: ").append(code(e.getReason())).append(" at ")
            .append(code(e.getLocation())).append('\n');
      }
    }

    // What the inspection does not detect. An entry that begins with an identifier followed by ": "
    // has the identifier set off as code and the rest written as prose.
    b.append("\n## Not detected\n\n");
    for (String limitation : inspection.limitations()) {
      int colon = limitation.indexOf(": ");
      // colon > 0 requires a non-empty identifier. An entry that begins with ": " or has no ": "
      // is written wholly as prose.
      if (colon > 0) {
        b.append("- ").append(code(limitation.substring(0, colon))).append(": ")
            .append(plain(limitation.substring(colon + 2)));
      } else {
        b.append("- ").append(plain(limitation));
      }
      b.append('\n');
    }
    return b.toString();
  }

  /** One group: its heading with count and meaning, then its lines, or "None.". */
  private static void section(StringBuilder b, String name, int count, String meaning,
      StringBuilder lines) {
    b.append("\n## ").append(name).append(" (").append(count).append("): ").append(meaning).append("\n\n");
    b.append(lines.length() == 0 ? "None.\n" : lines);
  }

  /** The non-default parameters, by their option names, and said as such. */
  private static String optionsPhrase(TextOptions options) {
    Map<String, Object> defaults = new TextOptions().toMap();
    StringBuilder b = new StringBuilder("the default options");
    String sep = " with ";
    // Only options that differ from a fresh TextOptions are named, each as key=value. With every
    // option at its default, the phrase is just "the default options".
    for (Map.Entry<String, Object> e : options.toMap().entrySet()) {
      if (Objects.equals(e.getValue(), defaults.get(e.getKey()))) {
        continue;
      }
      b.append(sep).append(code(e.getKey() + "=" + e.getValue()));
      sep = ", ";
    }
    return b.toString();
  }

  /** The form of the text, by the name a reader gives it. */
  private static String formatName(Inspection.Format format) {
    // Every format other than MARKDOWN and BLOCKS, PLAIN included, is named as plain text.
    switch (format) {
      case MARKDOWN:
        return "Markdown";
      case BLOCKS:
        return "the block model";
      default:
        return "plain text";
    }
  }

  /**
   * One finding: its kind and description, where it is, its excerpt or summary, what it names, how
   * it parsed, whether it is visible, and how to reveal it. A cut excerpt says its full length, and an
   * excerpt holding characters a reader cannot see is followed by its code points.
   *
   * @param f the finding
   * @return a line, ending in a newline
   */
  static String line(InspectFinding f) {
    StringBuilder b = new StringBuilder("- ").append(code(f.getKind()));
    // The kind's description, after the kind's identifier.
    String phrase = PHRASES.get(f.getKind());
    if (phrase != null) {
      b.append(" (").append(phrase).append(")");
    }
    b.append(", ").append(where(f.getLocation()));
    if (f.getAddress() != null) {
      b.append(", block ").append(code(f.getAddress()));
    }
    if (!f.getExcerpt().isEmpty()) {
      b.append(": ").append(code(f.getExcerpt()));
      if (f.isExcerptCut()) {
        b.append(" … (").append(f.getExcerptLength()).append(" characters)");
      }
      String invisible = codePoints(f.getExcerpt());
      if (invisible != null) {
        b.append(" = ").append(invisible);
      }
    } else if (!f.getSummary().isEmpty()) {
      b.append(": ").append(code(f.getSummary()));
    }
    // The subject is written only when it adds something beyond the excerpt already shown.
    if (f.getSubject() != null && !f.getSubject().equals(f.getExcerpt())) {
      b.append("; names ").append(code(f.getSubject()));
    }
    if (f.getParsed() != null) {
      b.append("; parsed as ").append(code(f.getParsed()));
    }
    // NOT_CONTENT findings carry no visibility, so the field is left out of the line for them.
    if (f.getVisible() != Visible.NOT_CONTENT) {
      b.append("; visible: ").append(f.getVisible().id());
    }
    b.append("; reveal: ").append(reveal(f.getReveal()));
    return b.append('\n').toString();
  }

  /**
   * The first {@link #CODE_POINTS} code points of an excerpt, as {@code U+XXXX}, when the excerpt holds
   * one a reader cannot see; {@code null} otherwise. Past the limit, the total count is given.
   *
   * @param excerpt the excerpt
   * @return the code points, or null when there are none to show
   */
  static String codePoints(String excerpt) {
    boolean invisible = false;
    // This loop steps by code point, not by char. A supplementary character, such as a tag
    // character, is then tested whole and not as two surrogate halves. The loop stops at the first
    // invisible one.
    for (int i = 0; i < excerpt.length() && !invisible; i = excerpt.offsetByCodePoints(i, 1)) {
      invisible = invisible(excerpt.codePointAt(i));
    }
    if (!invisible) {
      return null;
    }
    StringBuilder b = new StringBuilder();
    int n = 0;
    int total = excerpt.codePointCount(0, excerpt.length());
    // At most CODE_POINTS values are listed. A 30-code-point excerpt lists 24 of them, then "… (30
    // code points)".
    for (int i = 0; i < excerpt.length() && n < CODE_POINTS; i = excerpt.offsetByCodePoints(i, 1), n++) {
      if (n > 0) {
        b.append(' ');
      }
      // %04X pads to at least four digits. A supplementary code point prints as five or six, for
      // example U+E0041.
      b.append(String.format("U+%04X", excerpt.codePointAt(i)));
    }
    if (total > CODE_POINTS) {
      b.append(" … (").append(total).append(" code points)");
    }
    return b.toString();
  }

  /**
   * Whether a code point is one a reader cannot see, by its Unicode general category; newlines and
   * tabs are excepted.
   */
  private static boolean invisible(int cp) {
    // Newlines and tabs are in the CONTROL category, but they are ordinary whitespace and would
    // otherwise flag almost every excerpt.
    if (cp == '\n' || cp == '\r' || cp == '\t') {
      return false;
    }
    int type = Character.getType(cp);
    return type == Character.CONTROL             // C0 and C1: NEL, DEL, and the rest.
        || type == Character.FORMAT              // LRM, RLM, ZWSP, ZWNJ, ZWJ, ALM, BOM, TAG CHARACTERS.
        || type == Character.LINE_SEPARATOR      // exactly U+2028.
        || type == Character.PARAGRAPH_SEPARATOR // exactly U+2029.
        || type == Character.PRIVATE_USE         // a private-use code point: its glyph is a font's choice.
        || type == Character.UNASSIGNED;         // a reserved code point.
  }

  private static String where(InspectFinding.Location l) {
    StringBuilder b = new StringBuilder("in ");
    for (String p : l.getChain()) {
      b.append(code(p)).append(" > ");
    }
    b.append(code(l.getPart()));
    if (!l.getPath().isEmpty()) {
      b.append(" at ").append(code(l.getPath()));
    }
    // The span of code points, when the location has one, and the path it ends in when that differs.
    if (l.getStart() != null) {
      b.append(", code points ").append(l.getStart()).append(" to ").append(l.getEnd());
      if (!l.getEndPath().isEmpty()) {
        b.append(" in ").append(code(l.getEndPath()));
      }
    }
    return b.toString();
  }

  private static String reveal(Reveal r) {
    // Every form other than INCLUDED and UNEXTRACTABLE lists the options that would bring the
    // content into the text.
    switch (r.getForm()) {
      case INCLUDED:
        return "in the default extraction";
      case UNEXTRACTABLE:
        return "no extraction shows it";
      default:
        StringBuilder b = new StringBuilder("extract with ");
        String sep = "";
        for (String o : r.getOptions()) {
          b.append(sep).append(code(o));
          sep = ", ";
        }
        return b.toString();
    }
  }

  /**
   * A value set off as a code span, with a fence one backtick longer than the longest run of
   * backticks inside it. Control characters and line or paragraph separators become spaces, so the
   * span stays on one line.
   *
   * @param s the value
   * @return a code span
   */
  static String code(String s) {
    if (s == null) {
      s = "";
    }
    StringBuilder t = new StringBuilder(s.length());
    int longest = 0;
    int run = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '`') {
        run++;
        if (run > longest) {
          longest = run;
        }
      } else {
        run = 0;
      }
      // Control characters, DEL and U+2028/U+2029 become spaces, so a value from the file cannot
      // break the span or the list item across lines. Characters outside these are kept as they
      // are.
      t.append(c < 0x20 || c == 0x7F || c == 0x2028 || c == 0x2029 ? ' ' : c);
    }
    // An empty value is still written as a span.
    if (t.length() == 0) {
      // An empty value would write two adjacent backticks, which do not form a span. A single
      // space between them keeps an empty span visible.
      return "` `";
    }
    // The fence is one backtick longer than the longest run inside. A value holding "``" gets a
    // fence of three backticks, so no run inside can close the span early.
    String fence = "`".repeat(longest + 1);
    // CommonMark strips one space from each end of a span when both ends are spaces. Padding with
    // one more space on each side keeps a value that starts or ends with a backtick from merging
    // with the fence, and keeps a value with spaces at both ends intact.
    boolean pad = t.charAt(0) == '`' || t.charAt(t.length() - 1) == '`'
        || (t.charAt(0) == ' ' && t.charAt(t.length() - 1) == ' ');
    return fence + (pad ? " " : "") + t + (pad ? " " : "") + fence;
  }

  /**
   * Text written as prose, with Markdown's punctuation escaped so that it shows as written rather than
   * as emphasis, a link or a list; some punctuation is escaped only at the start. Control characters
   * become spaces.
   *
   * @param s the text
   * @return the text, escaped
   */
  static String plain(String s) {
    StringBuilder b = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // "-", ".", "+", "!", "(" and ")" only start a list, an image or a link text when they lead
      // the line. They are escaped only at index 0, so text such as "1.5" or "(a)" reads cleanly
      // further on.
      if ("\\`*_{}[]()#+-.!<>|~".indexOf(c) >= 0 && (c != '-' && c != '.' && c != '+' && c != '!'
          && c != '(' && c != ')' || i == 0)) {
        b.append('\\');
      }
      // Unlike code, U+2028 and U+2029 are kept here; only C0 controls and DEL become spaces.
      b.append(c < 0x20 || c == 0x7F ? ' ' : c);
    }
    return b.toString();
  }
}
