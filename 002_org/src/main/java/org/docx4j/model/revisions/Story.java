/*
 * Groups a package, one of its XML parts, a content list used as root, the object owning that
 * list, and a twin flag, all fixed at construction.
 */
package org.docx4j.model.revisions;

import java.util.List;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;

final class Story {
    final WordprocessingMLPackage pkg;
    final JaxbXmlPart<?> part;
    final List<Object> root;
    final Object rootOwner;
    final boolean twin;

    Story(WordprocessingMLPackage pkg, JaxbXmlPart<?> part, List<Object> root, Object rootOwner, boolean twin) {
        this.pkg = pkg;
        this.part = part;
        this.root = root;
        this.rootOwner = rootOwner;
        this.twin = twin;
    }
}
