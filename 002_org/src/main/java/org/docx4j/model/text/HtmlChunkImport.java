package org.docx4j.model.text;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.docx4j.Docx4jProperties;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.AltChunkType;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Imports an HTML or MHT <code>altChunk</code> through docx4j-ImportXHTML,
 * which is optional and so reached through reflection.
 *
 * <p>
 * Unless asked to, the importer is stopped from fetching anything; where it
 * can't be stopped, the chunk is not read.
 * </p>
 *
 * <h3>Absent classes</h3>
 * <ul>
 * <li>docx4j-ImportXHTML isn't on the class path: the chunk is left as it
 * is.</li>
 * <li>jsoup isn't: an HTML chunk is left as it is; any other chunk goes to
 * the importer's stream overloads.</li>
 * </ul>
 */
public final class HtmlChunkImport {

    private static final Logger log = LoggerFactory.getLogger(HtmlChunkImport.class);

    static final String IMPORTER = "org.docx4j.convert.in.xhtml.XHTMLImporterImpl";

    /** How many elements, beyond which an HTML chunk isn't read. */
    public static final String MAX_ELEMENTS = "docx4j.model.text.HtmlChunkImport.maxElements";

    /**
     * How long an import may take: in milliseconds, unlimited the default.
     *
     * <p>
     * An import over the limit is abandoned, but its thread runs on.
     * </p>
     */
    public static final String TIMEOUT_MILLIS = "docx4j.model.text.HtmlChunkImport.timeoutMillis";

    /** Whether an import may fetch external resources; off by default. */
    public static final String FETCH = "docx4j.altchunk.html.fetch";

    private HtmlChunkImport() {
    }

    public static boolean importerPresent() {

        try {
            // The class is looked up without being initialised, so checking its presence runs none
            // of its static code; a LinkageError counts as absent too, since a half-present
            // library can't be used.
            Class.forName(IMPORTER, false, HtmlChunkImport.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }

    /**
     * Whether an HTML <code>altChunk</code> can be read at all: it takes
     * both jsoup and docx4j-ImportXHTML.
     */
    public static boolean readerPresent() {
        return JsoupHtml.present() && importerPresent();
    }

    /**
     * Convert the chunk through docx4j-ImportXHTML.
     *
     * @param target package into which the content will be added
     * @param chunk  the HTML chunk
     * @return the imported blocks, or {@code null} where the importer, or
     *         jsoup for an HTML chunk, isn't present, or where the import
     *         fails
     */
    public static List<Object> convert(WordprocessingMLPackage target,
            AlternativeFormatInputPart chunk) {
        return convert(target, chunk, null);
    }

    /**
     * Convert the chunk through docx4j-ImportXHTML.
     *
     * @param target package into which the content will be added
     * @param chunk  the HTML chunk
     * @param fetch  whether the importer may fetch external resources,
     *               <code>null</code> to follow the {@link #FETCH} property
     * @return the imported blocks, or {@code null} where the importer, or
     *         jsoup for an HTML chunk, isn't present, or where the import
     *         fails
     */
    public static List<Object> convert(WordprocessingMLPackage target,
            AlternativeFormatInputPart chunk,
            Boolean fetch) {

        // An explicit argument wins over the property; with neither, nothing is fetched.
        boolean fetches = (fetch != null) ? fetch : Docx4jProperties.getProperty(FETCH, false);

        // The part name is only used in log messages, so a chunk without one is still imported.
        String where = chunk.getPartName() == null ? "an altChunk" : chunk.getPartName().getName();

        if (!importerPresent()) {
            log.warn("docx4j-ImportXHTML isn't on the class path, so " + where + " is left as it is");
            return null;
        }

        /*
         * Through jsoup's tree, handed to the importer's convert(Node, String).
         */
        if (JsoupHtml.present()) {

            // With jsoup present every chunk, MHT included, goes through the parsed and rewritten
            // tree, so the size limit and host styles apply to it.
            Document dom = tree(chunk, where);
            return dom == null ? null : imported(target, dom, fetches, where);
        }

        /*
         * Without jsoup an HTML chunk is not read; anything else goes to the
         * importer's convert or convertMHT over a stream.
         */
        if (chunk.getAltChunkType() == AltChunkType.Html) {

            log.warn("jsoup isn't on the class path, so the HTML chunk " + where
                    + " is left as it is");
            return null;
        }

        // Anything that isn't MHT, whatever its kind, goes to the plain convert overload.
        boolean mht = chunk.getAltChunkType() == AltChunkType.Mht;
        // The bytes are read before the import starts, so a failure to read them throws to the
        // caller here and isn't caught as a failed import.
        byte[] bytes = chunk.getBytes();

        return guarded(where, () -> {

            Object instance = importer(target, fetches, where);
            if (instance == null) {
                return null;
            }
            java.lang.reflect.Method convert = instance.getClass()
                    .getMethod(mht ? "convertMHT" : "convert", InputStream.class, String.class);

            // The system id is null, so relative references have no base to resolve against.
            return numbered(target, content(convert.invoke(instance,
                    new ByteArrayInputStream(bytes), null)));
        });
    }

    /* ============================== reading ============================== */

    /**
     * The chunk imported into a scratch package, without fetching.
     *
     * @return the imported content, or {@code null} where the part won't
     *         parse, is too large to be read, or the import fails
     */
    static List<Object> read(WordprocessingMLPackage scratch,
            AlternativeFormatInputPart chunk,
            String where) {

        Document dom = tree(chunk, where);
        return dom == null ? null : imported(scratch, dom, false, where);
    }

    /**
     * The part's HTML brought to the DOM, checked for size and rewritten
     * with the host's styles.
     *
     * @return the document, or {@code null} where it can't be read, is too
     *         large, or can't be rewritten
     */
    static Document tree(AlternativeFormatInputPart chunk, String where) {

        byte[] bytes;
        try {
            bytes = chunk.getBytes();
        } catch (RuntimeException unreadable) {
            log.warn("Couldn't read the altChunk " + where + ": " + unreadable);
            return null;
        }

        // No paths are wanted here, so the element-to-path map is skipped.
        Document dom = parsed(bytes, mht(chunk), where, null);
        // Checks run in order of cost: an oversized tree is refused before the rewrite walks it.
        if (dom == null || over(dom, where) || !rewritten(dom, chunk.getPackage(), where)) {
            return null;
        }
        return dom;
    }

    /**
     * A part's bytes brought to the DOM: out of an MHT message, or decoded
     * out of a plain document.
     *
     * @param paths where to write down each parsed element's path in the
     *              returned document, or {@code null} where none is wanted
     * @return the document, or {@code null} where there is nothing there to
     *         read or it won't parse
     */
    static Document parsed(byte[] bytes, boolean mht, String where, Map<Element, String> paths) {

        String html;
        try {
            if (mht) {
                List<String> parts = InspectPayloads.mhtHtml(bytes);
                if (parts.isEmpty()) {
                    log.warn("The MHT chunk " + where + " has no HTML part");
                    return null;
                }
                // Only the first HTML part of the message is read; any others are ignored.
                html = parts.get(0);
            } else {
                html = HtmlChunks.decode(bytes);
            }
        } catch (RuntimeException unreadable) {
            log.warn("Couldn't read the altChunk " + where + ": " + unreadable);
            return null;
        }

        try {
            Document dom = JsoupHtml.parse(html);
            if (paths != null) {
                HtmlChunks.paths(dom, paths);
            }
            return dom;
        } catch (RuntimeException | StackOverflowError unparsed) {
            log.warn("jsoup couldn't read the altChunk " + where + ": " + unparsed);
            return null;
        }
    }

    /**
     * The part's styles written onto its elements.
     *
     * @param host the package the CSS is seen against
     * @return whether the rewrite succeeded
     */
    static boolean rewritten(Document dom, OpcPackage host, String where) {

        try {
            HtmlChunks.rewrite(dom, HtmlChunks.hostStyles(host));
            return true;
        } catch (RuntimeException | StackOverflowError unrewritten) {
            log.warn("Couldn't rewrite the altChunk " + where + ": " + unrewritten);
            return false;
        }
    }

    /**
     * How many elements are too many: configurable, default 50,000.
     */
    static int maxElements() {

        return Docx4jProperties.getProperty(MAX_ELEMENTS, 50000);
    }

    /**
     * Whether the chunk has more elements than {@link #maxElements()}, with
     * a warning if so.
     */
    static boolean over(Document dom, String where) {

        int max = maxElements();

        int count = HtmlChunks.count(dom);
        // The limit is inclusive: a chunk with exactly the maximum number of elements is still
        // read.
        if (count <= max) {
            return false;
        }

        log.warn("The altChunk " + where + " has " + count + " elements, over the " + max
                + " " + MAX_ELEMENTS + " allows, so it is not read");
        return true;
    }

    /**
     * Whether it is an MHT message, and not a plain document.
     *
     * <p>
     * The chunk's content type where one is given; the kind and the name's
     * extension, where it isn't.
     * </p>
     */
    static boolean mht(AlternativeFormatInputPart chunk) {

        // An empty content type means none was given, and the fallbacks below decide instead; a
        // given type decides alone, even against the kind or the extension.
        String ct = AltChunks.contentType(chunk).toLowerCase(java.util.Locale.ROOT);
        if (!ct.isEmpty()) {
            return ct.equals("message/rfc822") || ct.equals("multipart/related");
        }

        if (chunk.getAltChunkType() == AltChunkType.Mht) {
            return true;
        }

        String ext = chunk.getPartName() == null ? ""
            : chunk.getPartName().getExtension().toLowerCase(java.util.Locale.ROOT);
        // A part without a name has an empty extension, so it counts as plain HTML.
        return ext.equals("mht") || ext.equals("mhtml");
    }

    /* =============================== import ============================== */

    private static List<Object> imported(WordprocessingMLPackage target,
            Document dom,
            boolean fetch,
            String where) {

        return guarded(where, () -> {

            Object instance = importer(target, fetch, where);
            if (instance == null) {
                return null;
            }
            java.lang.reflect.Method convert = instance.getClass()
                    .getMethod("convert", Node.class, String.class);

            return numbered(target, content(convert.invoke(instance, dom, null)));
        });
    }

    /**
     * What reading the chunk leaves: the scratch package it was imported
     * into, and what its display:none hid ({@code null} with an older
     * importer).
     */
    static final class Inspected {

        final WordprocessingMLPackage scratch;
        final java.util.Map<Element, List<Object>> hidden;

        Inspected(WordprocessingMLPackage scratch, java.util.Map<Element, List<Object>> hidden) {
            this.scratch = scratch;
            this.hidden = hidden;
        }
    }

    /**
     * The chunk read, but kept to inspect: its content lies in a scratch's
     * body, whose parts a walk finds as their own.
     *
     * @return {@code null} where the chunk isn't read
     */
    static Inspected inspected(Document dom, String where) {

        WordprocessingMLPackage scratch;
        try {
            scratch = WordprocessingMLPackage.createPackage();
        } catch (Exception noScratch) {
            log.warn("Couldn't make a package to read " + where + ": " + noScratch);
            return null;
        }

        // A one-element array, because the lambda can't assign a local variable; it carries the
        // hidden content out of the guarded call.
        Object[] hidden = new Object[1];
        List<Object> content = guarded(where, () -> {

            Object instance = importer(scratch, false, where);
            if (instance == null) {
                return null;
            }
            java.lang.reflect.Method convert = instance.getClass()
                    .getMethod("convert", Node.class, String.class);

            List<Object> c = numbered(scratch, content(convert.invoke(instance, dom, null)));
            try {
                // Read after convert, since the importer fills the hidden content during
                // conversion.
                hidden[0] = instance.getClass().getMethod("getHiddenContent").invoke(instance);
            } catch (NoSuchMethodException wasOlder) {
                /* an older importer keeps no hidden content */
            }
            return c;
        });
        if (content == null) {
            return null;
        }

        /* Into the scratch's body, so a walk finds it. */
        scratch.getMainDocumentPart().getContent().addAll(content);

        // Unchecked cast: the hidden content is whatever the importer returned, and null with an
        // older importer.
        return new Inspected(scratch, (java.util.Map) hidden[0]);
    }

    private static List<Object> numbered(WordprocessingMLPackage target, List<Object> content) {

        NumberingDefinitionsPart ndp = target.getMainDocumentPart() == null ? null
            : target.getMainDocumentPart().getNumberingDefinitionsPart();

        // The import may have added numbering definitions, so the part's maps are rebuilt; nothing
        // is done when the import gave nothing or the package has no numbering.
        if (content != null && ndp != null && ndp.getJaxbElement() != null) {
            ndp.initialiseMaps();
        }

        return content;
    }

    /**
     * The importer for the package, through reflection: docx4j-ImportXHTML
     * is optional.
     *
     * @return {@code null} where the importer must not fetch and can't be
     *         stopped from fetching
     */
    private static Object importer(WordprocessingMLPackage target, boolean fetch, String where)
            throws Exception {

        // Unlike importerPresent, this initialises the class, since an instance is needed.
        Class<?> importer = Class.forName(IMPORTER, true, HtmlChunkImport.class.getClassLoader());
        Object instance = importer.getConstructor(WordprocessingMLPackage.class).newInstance(target);

        // Fetching is blocked before any other setting, so an importer that can't be stopped is
        // dropped before it reads anything.
        if (!fetch) {
            String fetches = neverFetch(importer, instance);
            if (fetches != null) {
                log.warn("docx4j-ImportXHTML couldn't be stopped from fetching (" + fetches
                        + "), so " + where + " is not read");
                return null;
            }
        }

        /*
         * What display:none hides is left out. The setter is missing before
         * 17.3.4.
         */
        try {
            // Each optional setter is tried separately; a missing one only lowers fidelity, so it
            // is logged at debug and the import goes on.
            importer.getMethod("setDisplayNoneAsHidden", boolean.class).invoke(instance, true);
        } catch (NoSuchMethodException older) {
            log.debug("docx4j-ImportXHTML before 17.3.4: what display:none hides in "
                    + where + " is left out");
        }

        /*
         * Link schemes aren't checked: a link is taken as it was written.
         */
        try {
            importer.getMethod("setLinkSchemesChecked", boolean.class).invoke(instance, false);
        } catch (NoSuchMethodException older) {
            log.debug("docx4j-ImportXHTML before its CR-005: a link in " + where
                    + " is taken as written");
        }

        /*
         * Table row groups are laid out in source order, so a tfoot isn't
         * moved last.
         */
        try {
            importer.getMethod("setTableRowGroupsInSourceOrder", boolean.class).invoke(instance, true);
        } catch (NoSuchMethodException older) {
            log.debug("docx4j-ImportXHTML before 17.3.4: a tfoot in " + where
                    + " is laid out last");
        }

        return instance;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> content(Object o) {
        return (List<Object>) o;
    }

    /* =========================== bounded runtime ========================= */

    /**
     * Run an import, reporting what it returned: or {@code null}, with a
     * note, where it is taken to have failed; with its own thread, time
     * limited, where a limit is set.
     *
     * <p>
     * An import over the limit is cancelled, but its thread runs on.
     * </p>
     */
    static List<Object> guarded(String where, java.util.concurrent.Callable<List<Object>> work) {

        long timeout = Docx4jProperties.getPropertyLong(TIMEOUT_MILLIS, 0L);
        try {
            if (timeout <= 0) {
                // With no limit the work runs on the caller's thread, and its exceptions fall to
                // the catch below.
                return work.call();
            }

            java.util.concurrent.FutureTask<List<Object>> task =
                    new java.util.concurrent.FutureTask<>(work);
            Thread thread = new Thread(task, "docx4j altChunk import");
            // A daemon thread, so an abandoned import can't keep the JVM from exiting.
            thread.setDaemon(true);
            thread.start();

            try {
                return task.get(timeout, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (java.util.concurrent.TimeoutException slow) {
                log.warn("The import of " + where + " took longer than " + timeout
                        + " ms (" + TIMEOUT_MILLIS + "), so it is abandoned; its thread runs on");
                // Cancelling interrupts the thread, but an import that ignores interrupts keeps
                // running; only its result is dropped.
                task.cancel(true);
                return null;
            } catch (java.util.concurrent.ExecutionException thrown) {
                // The cause is rethrown so the outer catch logs the real failure and not the
                // executor's wrapper.
                throw thrown.getCause();
            }

        } catch (Throwable t) {

            // Reflective calls wrap the importer's own exception; it is unwrapped so the log names
            // the actual error.
            Throwable cause = t instanceof java.lang.reflect.InvocationTargetException
                    && t.getCause() != null ? t.getCause() : t;
            log.warn("docx4j-ImportXHTML couldn't read " + where + ": " + cause);
            return null;
        }
    }

    /* ======================= no reference out ======================= */

    /**
     * Stop the importer from fetching: an image handler that does nothing,
     * and then either <code>setExternalResourcesAllowed(false)</code> or, on
     * an importer without it, a user agent that refuses every resource and
     * resolves no URI.
     *
     * @return the reason, where the importer can't be stopped from fetching,
     *         else {@code null}
     */
    static String neverFetch(Class<?> importer, Object instance) {

        try {
            /* Classes are looked up through the importer's own class loader. */
            ClassLoader loader = importer.getClassLoader();

            Class<?> handler = Class.forName("org.docx4j.convert.in.xhtml.XHTMLImageHandler",
                    false, loader);
            // The no-op image handler is installed whichever way fetching is then stopped, so
            // images are never loaded.
            importer.getMethod("setXHTMLImageHandler", handler).invoke(instance, nothing(handler));

            java.lang.reflect.Method allowed = null;
            try {
                allowed = importer.getMethod("setExternalResourcesAllowed", boolean.class);
            } catch (NoSuchMethodException older) {
                /* fall through to refusing at the user agent */
            }

            if (allowed != null) {
                allowed.invoke(instance, false);
                // The setter alone is enough on a newer importer; the user agent route below is
                // only for importers without it.
                return null;
            }

            /* An older importer: refuse at its renderer's user agent. */
            java.lang.reflect.Method getRenderer = importer.getDeclaredMethod("getRenderer");
            // getRenderer isn't public, so it must be made accessible; a security manager or
            // module check that forbids this makes the importer unstoppable, and the chunk isn't
            // read.
            getRenderer.setAccessible(true);
            Object renderer = getRenderer.invoke(instance);

            Object agent = renderer.getClass().getMethod("getDocx4jUserAgent").invoke(renderer);
            Class<?> naive = Class.forName("com.openhtmltopdf.swing.NaiveUserAgent", false, loader);
            Class<?> priority = Class.forName(
                    "com.openhtmltopdf.outputdevice.helper.ExternalResourceControlPriority",
                    false, loader);

            java.lang.reflect.Method control = naive.getMethod("setAccessController", priority,
                    java.util.function.BiPredicate.class);

            java.util.function.BiPredicate<String, Object> refuse = (uri, type) -> false;
            // The refusing predicate is set for every priority, so no level of the access control
            // can let a resource through.
            for (Object when: priority.getEnumConstants()) {
                control.invoke(agent, when, refuse);
            }

            /* A URI resolver that resolves nothing. */
            Class<?> resolver = Class.forName("com.openhtmltopdf.extend.FSUriResolver", false, loader);
            naive.getMethod("setUriResolver", resolver).invoke(agent, nothing(resolver));

            return null;

        } catch (Exception | LinkageError unstoppable) {
            Throwable cause = unstoppable instanceof java.lang.reflect.InvocationTargetException
                    && unstoppable.getCause() != null ? unstoppable.getCause() : unstoppable;
            return cause.toString();
        }
    }

    /**
     * A proxy of the interface whose methods do nothing: each returns
     * {@code null}, or a primitive's default.
     */
    private static Object nothing(Class<?> type) {

        return java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(),
            new Class<?>[] { type },
            (proxy, method, args) -> {
                // Object's methods get identity semantics, so the proxy behaves sensibly in
                // collections and logs rather than returning null from equals or hashCode.
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return "nothing " + type.getName();
                    }
                }
                Class<?> returns = method.getReturnType();
                // A one-element array of the primitive type yields that type's default, such as 0
                // or false; returning null for a primitive would throw on unboxing.
                return (returns.isPrimitive() && returns != void.class)
                    ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(returns, 1), 0)
                    : null;
            });
    }

}
