package org.docx4j.model.text;

/**
 * Describes a picture by its own alt text, falling back to its name.
 *
 * An image the author marked as decorative is never given a description, not even
 * an alt text written anyway.
 *
 */
public class AltTextDescriber implements ImageDescriber {

    /** One is all it ever needs: it is stateless. */
    public static final AltTextDescriber INSTANCE = new AltTextDescriber();

    @Override
    public ImageDescription describe(TextImage image) {

        // Decorative wins over any alt text, so the describer returns nothing even when descr is
        // set.
        if (image == null || image.isDecorative()) {
            return null;
        }

        // An empty descr counts as absent, so the name is tried next.
        if (image.getDescr() != null && !image.getDescr().isEmpty()) {
            return ImageDescription.author(image.getDescr());
        }

        if (image.getName() != null && !image.getName().isEmpty()) {
            return ImageDescription.author(image.getName());
        }

        return null;
    }
}
