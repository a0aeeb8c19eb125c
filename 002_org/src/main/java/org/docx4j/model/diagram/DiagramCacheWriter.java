package org.docx4j.model.diagram;

/**
 * The drawing-cache writer for {@link DiagramCache}, found by ServiceLoader.
 */
public interface DiagramCacheWriter {
    /**
     * Writes {@code ref}'s drawing cache. A {@code null} result is success; a non-{@code null}
     * result is the reason nothing was written, for the caller to report or throw as it decides.
     */
    String write(DiagramRef ref, boolean anyLayout, boolean replacePresentation);
}
