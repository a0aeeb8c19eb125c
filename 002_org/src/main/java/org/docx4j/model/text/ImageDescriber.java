/*
 * Single-method contract that turns a TextImage into an ImageDescription.
 */
package org.docx4j.model.text;

/**
 * Describes an image.
 */
@FunctionalInterface
public interface ImageDescriber {

    ImageDescription describe(TextImage image);

}
