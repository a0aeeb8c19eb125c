package org.docx4j.model.text;

import java.util.Locale;

/**
 * Which side of tracked changes is shown.
 */
public enum TextView {

    /** What the end result would be from accepting the currently
     *  unaccepted tracked changes. */
    ACCEPTED("accepted"),
    /** What the end result would be from rejecting the currently
     *  unaccepted tracked changes. */
    ORIGINAL("original"),
    /** Original and accepted version,
     *   e.g. {@code I like ponies <ins>very much</ins>} */
    MARKUP("markup");
    
    private final String wdName;
    
    TextView(String wdName) {
        this.wdName = wdName;
    }
    
    public String wdName() {
        return this.wdName;
    }
    
    /**
     * Parses a view name, ignoring case and surrounding space; "current" means {@link #ACCEPTED}.
     */
    public static TextView of(String name) {
        // A null name becomes empty, which matches no view and so ends in the exception below; the
        // ROOT locale keeps lower-casing independent of the default locale.
        String n = (name == null) ? "" : name.trim().toLowerCase(Locale.ROOT);
        // "current" has no constant of its own and is checked before the loop, so it resolves to
        // ACCEPTED.
        if (n.equals("current")) {
            return ACCEPTED;
        }
        for (TextView v : values()) {
            if (v.wdName.equals(n)) {
                return v;
            }
        }
        // The message quotes the name as given, before trimming, so the caller sees the raw input.
        throw new IllegalArgumentException("view: '"+name+"' is not accepted, original, markup or current (WD REQ-401)");
    }
}
