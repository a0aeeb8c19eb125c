/*
 * Callback that decides, given an embedded object and its name, whether to read it.
 */
package org.docx4j.model.text;

/**
 * Decides whether the content of an embedded object is read.
 */
@FunctionalInterface
public interface EmbeddedFilter {
    boolean read(TextObject object, String name);
}
