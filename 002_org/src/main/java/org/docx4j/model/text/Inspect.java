/*
 * Runs one structural inspection of a package under fixed budgets and builds an Inspection from
 * what it recorded. Load findings and unreadable stores are recorded as skips first. Then
 * InspectWalk walks the package until it ends or an InspectRun.Stop reports a budget. Only a walk
 * that ends on its own is followed by the check of the main part. The findings come from
 * InspectAddresses, which is told whether the walk completed, and the skipped and undecided
 * entries come from the same InspectRun. counts() takes the same path, but it turns a runtime
 * failure into an unreadable main part and counts every Format.
 */
package org.docx4j.model.text;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.docx4j.openpackaging.packages.LoadFinding;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inventories the places a document harbours hidden content.
 *
 * <p>It finds where hidden content can be; no finding is a verdict of intent.</p>
 */
public final class Inspect {

    private static final Logger log = LoggerFactory.getLogger(Inspect.class);

    public static final int EXCERPT = 200;

    /** The default budgets of a run. */
    public static final int MAX_FINDINGS = 10000;

    public static final long MAX_PAYLOAD_BYTES = 16777216L;

    public static final long MAX_TOTAL_BYTES = 67108864L;

    public static final long MAX_ELEMENTS = 5000000L;

    public static final int MAX_SKIPPED = 1000;

    private Inspect() {
    }

    /**
     * Inventories one package's findings.
     *
     * @throws IllegalArgumentException when {@code pkg} is null.
     */
    public static Inspection of(WordprocessingMLPackage pkg) {

        return of(pkg, run());
    }

    private static InspectRun run() {

        // The defaults in the order InspectRun takes them: findings, payload bytes, total bytes,
        // elements. Each call builds a fresh run, so budgets are never shared between inspections.
        return new InspectRun(MAX_FINDINGS, MAX_PAYLOAD_BYTES, MAX_TOTAL_BYTES, MAX_ELEMENTS);
    }

    /**
     * {@link #of(WordprocessingMLPackage)} with the given run and its budgets.
     */
    static Inspection of(WordprocessingMLPackage pkg, InspectRun run) {

        if (pkg == null) {
            throw new IllegalArgumentException("No package");
        }

        // The main part is checked only after a complete walk; after a stop its state is left
        // unexamined.
        final boolean stopped = walk(pkg, run);
        if (!stopped) {
            mainPartRead(pkg, run);
        }

        // The flag tells InspectAddresses whether the walk ran to its end.
        return new Inspection(InspectAddresses.findings(pkg, run, !stopped),
                run.skipped, run.skippedBeyond, run.undecided);
    }

    /**
     * Records the main document part as skipped when docx4j found an unexpected root in it
     * or could not read its content.
     */
    private static void mainPartRead(WordprocessingMLPackage pkg, InspectRun run) {

        final MainDocumentPart main = pkg.getMainDocumentPart();
        if (main == null) {
            return;
        }

        /* Loads the content before its state is checked. */
        main.getJaxbElement();

        // The part name is wrapped in bars, the form every skip location in this class uses.
        final String location = "|" + main.getPartName().getName() + "|";
        // docx4j records no unexpected root (it fails on load instead); content it could not read
        // is left null, so the part records at most one skip.
        if (main.getJaxbElement() == null) {
            run.skip(Inspection.UNREADABLE, location);
        }
    }

    /**
     * The structural walk, after recording the load findings and unreadable stores as
     * skipped. {@code true} when a budget stopped it.
     */
    private static boolean walk(WordprocessingMLPackage pkg, InspectRun run) {

        // These skips are recorded before the walk, so they are kept even when a budget stops it.
        // docx4j records no load findings and no unreadable stores, so both lists are empty.
        for (LoadFinding f : java.util.Collections.<LoadFinding>emptyList()) {
            run.skip(f.getKind(), "|" + f.getSelector() + "|");
        }
        for (String store : java.util.Collections.<String>emptyList()) {
            run.skip(Inspection.UNREADABLE, "|" + store + "|");
        }

        final InspectPackage store = new InspectPackage(pkg, new ArrayList<>(), run);
        try {
            // The walk starts at depth 0 with a new, empty set.
            new InspectWalk(store, run, 0, new HashSet<>()).run();
            return false;

        } catch (InspectRun.Stop refuse) {
            // The stop's reason goes to the run and the caller gets true; any other exception
            // passes on.
            run.stopped(refuse.reason);
            return true;

        } finally {
            // placeRest runs whether the walk ended, stopped or threw.
            run.placeRest();
        }
    }

    /**
     * The counts for every format, from one inspection. When the inspection fails, the
     * main part is recorded as unreadable, so the counts are lower bounds.
     */
    static Map<Inspection.Format, Inspection.Counts> counts(WordprocessingMLPackage pkg,
            TextOptions options) {

        final InspectRun run = run();
        try {
            if (!walk(pkg, run)) {
                mainPartRead(pkg, run);
            }

        } catch (RuntimeException e) {
            log.warn("The inspection for the counts failed; its counts are lower bounds: " + e, e);
            // The failed walk's walking records are cleared and the whole main part is recorded as
            // unreadable, which makes the result partial. With no main part, the location is an
            // empty name between bars.
            run.walking.clear();
            final String main = pkg.getMainDocumentPart() == null ? "" :
                    pkg.getMainDocumentPart().getPartName().getName();
            run.skip(Inspection.UNREADABLE, "|" + main + "|");
        }

        // Unlike of(), false is always passed here, whatever the walk did.
        final Inspection i = new Inspection(InspectAddresses.findings(pkg, run, false),
                run.skipped, run.skippedBeyond, run.undecided);
        // The capabilities are read once and used for every format, so each format's counts come
        // from the same findings.
        final Set<Inspection.Capability> capabilities = Inspection.capabilitiesOnClassPath();
        final Map<Inspection.Format, Inspection.Counts> out =
                new EnumMap<Inspection.Format, Inspection.Counts>(Inspection.Format.class);
        for (Inspection.Format f : Inspection.Format.values()) {
            out.put(f, i.counts(options, f, capabilities));
        }

        return out;
    }
}
