/*
 * Immutable value pairing an image's description text with whether the author wrote it or it was
 * generated. Both parts are required, and two descriptions are equal only when text and provenance
 * both match.
 */
package org.docx4j.model.text;

import java.util.Objects;

/**
 * What an image says, and whose it is.
 *
 * <p>
 * A generated description is kept apart from one the author wrote.
 * </p>
 */
public final class ImageDescription {

    public enum Provenance {
        /** Written by the author. */
        AUTHOR,
        /** Generated. */
        GENERATED
    }

    private final String text;

    private final Provenance provenance;

    public ImageDescription(String text, Provenance provenance) {
        // Null text or provenance throws NullPointerException here, so neither getter can return
        // null.
        this.text = Objects.requireNonNull(text);
        this.provenance = Objects.requireNonNull(provenance);
    }

    public static ImageDescription author(String text) {
        return new ImageDescription(text, Provenance.AUTHOR);
    }

    public static ImageDescription generated(String text) {
        return new ImageDescription(text, Provenance.GENERATED);
    }

    public String getText() {
        return text;
    }

    public Provenance getProvenance() {
        return provenance;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImageDescription)) {
            return false;
        }
        ImageDescription d = (ImageDescription)o;
        return text.equals(d.text) && provenance == d.provenance;
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, provenance);
    }

    @Override
    public String toString() {
        // Only generated text is prefixed: generated("a cat") prints "generated: a cat", while
        // author("a cat") prints just "a cat".
        return provenance == Provenance.GENERATED ? "generated: " + text : text;
    }
}
