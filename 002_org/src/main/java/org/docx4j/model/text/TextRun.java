package org.docx4j.model.text;

import java.util.Objects;

/**
 * A run of text which is uniform in revision state and formatting.
 */
public final class TextRun {

    public enum Kind {
        TEXT,
        FIELD_CODE,
        /** A footnote/endnote reference marker in running text. */
        NOTE_REFERENCE,
        /** The mark inside a footnote or endnote. */
        NOTE_MARK,
        /** A comment reference mark. */
        COMMENT_REFERENCE,
        /** The numbering label of a list paragraph. */
        LIST_LABEL,
        /** An inline image/shape */
        IMAGE,
        /** An embedded object. */
        OBJECT,
        /** A page marker; see {@link TextRun#getPageNumber()}. */
        PAGE_MARKER
    }
    
    /**
     * Kind, text and revision are final and set only by the constructor; all other fields are
     * filled in afterwards within the package.
     */
    final Kind kind;
    final String text;
    final TextRevision revision;
        
    /** Hidden text. */
    boolean hidden;
    
    boolean placeholder;
        
    /** {@link #FOOTNOTE} or {@link #ENDNOTE}. */
    String noteType;
    
    /** Note number. */
    int noteNumber;
    
    /** Id of the footnote or endnote. */
    String noteId;
    
    /** Id of the referenced comment. */
    String commentId;
    
    /** Inline image */
    TextImage image;
    
    /** Description of the image. */
    ImageDescription description;
    
    /** ProgID of an embedded object. */
    String progId;
    
    /** Embedded object. */
    TextObject object;
    
    /** Page number of a {@link Kind#PAGE_MARKER} run. */
    int pageNumber;
    
    /** Character formatting flags. */
    boolean bold, italic, strike, monospace, caps, smallCaps;
    
    VerticalAlignment verticalAlignment;
        
    /** Language tag. */
    String language;
    
    /** Hyperlink destination. */
    String link;
    
    /** Math content, and whether it is display math. */
    boolean math, displayMath;
    
    /**
     * Text is stored as empty rather than null, so getText and toString can use it without a null
     * check; vertical alignment starts at BASELINE, so a run with no alignment set still compares
     * equal to one explicitly on the baseline.
     */
    TextRun(Kind kind, String text, TextRevision revision) {
        this.kind = kind;
        this.text = text == null ? "" : text;
        this.verticalAlignment = VerticalAlignment.BASELINE;
        this.revision = revision;
    }
    
    public Kind getKind() { return this.kind; }

    /** The text; empty, never null. */
    public String getText() { return this.text; }
    
    /** The tracked change this run belongs to, or null. */
    public TextRevision getRevision() { return this.revision; }
    
    public boolean isHidden() { return this.hidden; }
    
    public boolean isPlaceholder() { return this.placeholder; }
    
    // Note data
    
    /** {@link #FOOTNOTE} or {@link #ENDNOTE}. */
    public String getNoteType() { return this.noteType; }
    
    /**
     * Zero when the run has no note number set.
     */
    public int getNoteNumber() { return this.noteNumber; }
    
    public String getNoteId() { return this.noteId; }
    
    public String getCommentId() { return this.commentId; }
    
    public TextImage getImage() { return this.image; }
    
    public ImageDescription getDescription() { return this.description; }
        
    public String getProgId() { return this.progId; }
    
    public TextObject getObject() { return this.object; }
    
    /** For {@link Kind#PAGE_MARKER} runs. */
    public int getPageNumber() { return this.pageNumber; }
    
    // Character formatting
    
    /** @see TextRun */
    public boolean isBold() { return this.bold; }
    
    /** @see TextRun */
    public boolean isItalic() { return this.italic; }
    
    /** @see TextRun */
    public boolean isStrike() { return this.strike; }
    
    /** @see TextRun */
    public boolean isMonospace() { return this.monospace; }
    
    /** @see TextRun */
    public boolean isCaps() { return this.caps; }
    
    /** @see TextRun */
    public boolean isSmallCaps() { return this.smallCaps; }
    
    /** @see TextRun */
    public VerticalAlignment getVerticalAlignment() { return this.verticalAlignment; }
    
    public String getLanguage() { return this.language; }
    
    public String getLink() { return this.link; }
    
    public boolean isMath() { return this.math; }
    
    public boolean isDisplayMath() { return this.displayMath; }

    /** Whether the other run has the same formatting. */
    boolean sameFormat(TextRun o) {
        
        // Compares only character formatting, never kind, text, revision, hidden or note, image
        // and object data; a false result means the runs cannot be treated as one uniformly
        // formatted run. Language and link may be null and compare equal when both are null.
        if (o.bold != this.bold ||
                o.italic != this.italic ||
                o.strike != this.strike ||
                o.monospace != this.monospace ||
                o.caps != this.caps ||
                o.smallCaps != this.smallCaps ||
                o.verticalAlignment != this.verticalAlignment ||
                !Objects.equals(o.language, this.language) ||
                !Objects.equals(o.link, this.link) ||
                o.math != this.math ||
                o.displayMath != this.displayMath) {
            return false;
        }
        return true;
    }
    
    /** Copies the formatting of another run. */
    void copyFormat(TextRun from) {
        // Copies exactly the fields that sameFormat compares, so afterwards sameFormat(from) is
        // true; a new formatting field must be added to both methods or the two drift apart.
        this.bold = from.bold;
        this.italic = from.italic;
        this.strike = from.strike;
        this.monospace = from.monospace;
        this.caps = from.caps;
        this.smallCaps = from.smallCaps;
        this.verticalAlignment = from.verticalAlignment;
        this.language = from.language;
        this.link = from.link;
        this.math = from.math;
        this.displayMath = from.displayMath;
    }
    
    @Override
    public String toString() {
        // Empty text and a null revision are left out, e.g. a TEXT run "Hi" with no revision
        // prints as TEXT 'Hi', and a page marker prints as just PAGE_MARKER.
        return this.kind+
                ((this.text.isEmpty()) ? "" : " '"+text+"'")+
                ((this.revision == null) ? "" : " ["+this.revision+"]");
    }
    
    /** Note type of a footnote. */
    public static final String FOOTNOTE = "footnote";
    
    /** Note type of an endnote. */
    public static final String ENDNOTE = "endnote";
    
    /** Vertical position of the text. */
    public enum VerticalAlignment {
        BASELINE, SUPERSCRIPT, SUBSCRIPT
    }
}
