/*
 * Checks whether a SmartArt diagram placement still needs a drawing cache and, if so, asks a
 * pluggable writer to build one. DiagramRef.of resolves the placement, and its missing reason
 * chooses the branch. Only the NO_CACHE case reaches a writer, which is looked up through
 * ServiceLoader on each such call. Every outcome becomes either null, meaning written, or a reason
 * string that is logged at info level and returned to the caller.
 */
package org.docx4j.model.diagram;

import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.docx4j.openpackaging.parts.Part;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a SmartArt diagram's drawing cache through the {@link DiagramCacheWriter} found on the
 * classpath. Reports instead of throwing when a cache can't be written (no writer, no data part,
 * a drawing cache named but not in the package, or one there already).
 */
public final class DiagramCache {
    /**
     * Holds only static entry points, so no instance is ever made.
     */
    private DiagramCache() {}

    /**
     * Writes the diagram placed by {@code host}'s {@code anchorOrInline} (an anchor or inline,
     * bare or wrapped) its drawing cache, if it hasn't one.
     *
     * @param replacePresentation passed on to the {@link DiagramCacheWriter}
     * @return {@code null} once the writer wrote the cache, else the reason none was written -
     * the caller decides what to do with that (throw, log, ignore)
     */
    public static String write(Part host, Object anchorOrInline, boolean anyLayout,
            boolean replacePresentation) {
        Logger log = LoggerFactory.getLogger(DiagramCache.class);

        // Null here means the unwrapped object is neither an Inline nor an Anchor, or its graphic
        // data carries no CTRelIds.
        DiagramRef ref = DiagramRef.of(host, anchorOrInline);
        String why;
        if (ref == null) {
            why = "it places no diagram";
        } else if (ref.getMissing() == null) {
            why = "it has a drawing cache already";
        } else if (!DiagramRef.NO_CACHE.equals(ref.getMissing()) ) {
            why = "its data part " + (DiagramRef.NO_DATA.equals(ref.getMissing())
                    ? "isn't there" : "names a drawing cache the package lacks");
        } else {
            // The provider lookup happens only on this branch, so diagrams that are already cached
            // or broken never trigger class loading.
            DiagramCacheWriter writer = provider(log);
            why = writer == null
                    ? "no DiagramCacheWriter (docx4j-chart-render) on the classpath"
                    : writer.write(ref, anyLayout, replacePresentation);
        }

        // A null reason means the writer reported success, so nothing is logged.
        if (why != null) {
            log.info("No drawing cache written for a SmartArt diagram: " + why
                    + " (CR-082 phase 5)");
        }
        return why;
    }

    /**
     * ServiceLoader.load(Class) searches the thread context class loader; the second search uses
     * the interface's own loader and runs only when the first finds nothing. Catching Throwable
     * also covers ServiceConfigurationError and linkage errors raised while a provider is
     * instantiated.
     */
    private static DiagramCacheWriter provider(Logger log) {
        // the context class loader first, then the loader of the writer interface itself
        try {
            DiagramCacheWriter found = first(ServiceLoader.load(DiagramCacheWriter.class), log);
            return found != null ? found : first(ServiceLoader.load(
                DiagramCacheWriter.class, DiagramCacheWriter.class.getClassLoader()), log);
        } catch (Throwable t) {
            // a writer that cannot be loaded is reported, not thrown
            log.warn("No DiagramCacheWriter: " + t);
            return null;
        }
    }

    /**
     * Streaming Provider handles lists every provider without instantiating any of them, so only
     * the chosen one is constructed.
     */
    private static DiagramCacheWriter first(
            ServiceLoader<DiagramCacheWriter> loader, Logger log) {
        List<ServiceLoader.Provider<DiagramCacheWriter>> providers =
            loader.stream().collect(Collectors.toList());
        if (providers.isEmpty()) {
            return null;
        }
        if (providers.size() > 1) {
            log.warn("More than one DiagramCacheWriter on the classpath: " + providers.stream()
                .map(p -> p.type().getName()).collect(Collectors.joining(", "))
                + "; using the first");
        }
        // The first provider in ServiceLoader discovery order wins; its get() builds the instance,
        // and any failure there propagates to the catch in provider.
        return providers.get(0).get();
    }
}
