package org.docx4j.model.images;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.docx4j.Docx4jProperties;
import org.docx4j.convert.out.ConversionReport;
import org.docx4j.openpackaging.contenttype.ContentType;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code TargetMode="External"} pictures, fetched and embedded, when asked to.
 * 
 * <p>They are not fetched unless {@code docx4j.convert.out.images.fetchLinked} is true: otherwise
 * the picture is left out of the output, its frame empty, and that is reported.
 * 
 * <p>Only {@code http} and {@code https} targets are fetched, within a timeout and a size limit
 * that are both configurable.
 */
public final class LinkedPictures {

    private static final Logger log = LoggerFactory.getLogger(LinkedPictures.class);

    public static final String CODE = "render.picture.linked";

    public static final String PROPERTY = "docx4j.convert.out.images.fetchLinked";

    public static final String TIMEOUT_PROPERTY = "docx4j.convert.out.images.fetchLinked.timeoutMillis";
    public static final String MAX_BYTES_PROPERTY = "docx4j.convert.out.images.fetchLinked.maxBytes";

    static final int DEFAULT_TIMEOUT = 10000;

    /** The largest picture fetched by default: 32 MiB. */
    static final int DEFAULT_MAX_BYTES = 32 * 1024 * 1024;

    private LinkedPictures() {
    }

    /** What's been fetched in one conversion. */
    private static final class Memo {
        final Map<String, byte[]> fetched = new HashMap<>();
        /** A host that didn't answer, with the name of the exception: tried once, not again. */
        final Map<String, String> deadHosts = new HashMap<>();
        int count = 0;
    }

    /**
     * One memo per conversion, so a host that didn't answer isn't waited on again for the next
     * picture. Weak, so a conversion that is over leaves nothing behind it.
     */
    private static final Map<ConversionReport, Memo> MEMOS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The part to embed where a {@code TargetMode="External"} picture is being drawn, or {@code null}
     * where it isn't drawn at all: when fetching is off, where the target isn't an http or https URI,
     * or where the fetch fails - and the reason goes in the report.
     * 
     * <p>A target that comes up again in one conversion is fetched once; each use gets its own part.
     */
    static BinaryPart forOutput(String target) {
        if (!Docx4jProperties.getProperty(PROPERTY, false)) {
            ConversionReport.warnLeftOut(log, CODE, target
                    + " (a linked picture, not fetched: " + PROPERTY + " is false; its frame is empty)");
            return null;
        }
        ConversionReport report = ConversionReport.current();
        Memo memo = report == null ? new Memo() : MEMOS.computeIfAbsent(report, r -> new Memo());
        synchronized (memo) {
            byte[] bytes = memo.fetched.get(target);
            if (bytes == null) {
                String why = fetch(target, memo);
                if (why != null) {
                    ConversionReport.warnLeftOut(log, CODE, target + " (a linked picture, not drawn: " + why + ")");
                    return null;
                }
                bytes = memo.fetched.get(target);
            }
            memo.count++;
            try {
                BinaryPart part = new BinaryPart(new PartName("/word/media/linked" + memo.count + "." + extension(bytes)));
                part.setBinaryData(bytes);
                part.setContentType(new ContentType(contentType(bytes)));
                return part;
            } catch (Exception e) {
                ConversionReport.warnLeftOut(log, CODE, target + " (a linked picture, not drawn: " + e + ")", e);
                return null;
            }
        }
    }

    /**
     * Fetches the picture into the memo: {@code null} when it was fetched, otherwise why it
     * wasn't.
     */
    private static String fetch(String target, Memo memo) {
        URI uri;
        try {
            uri = new URI(target.trim());
        } catch (Exception e) {
            return "not a URI";
        }
        // a picture is fetched over plain HTTP or secure HTTP only
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return "the scheme is " + (scheme.isEmpty() ? "none" : scheme) + ", not http or https";
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        String dead = memo.deadHosts.get(host);
        if (dead != null) {
            return "its host didn't answer earlier in this conversion (" + dead + ")";
        }
        int timeout = Docx4jProperties.getProperty(TIMEOUT_PROPERTY, DEFAULT_TIMEOUT);
        int max = Docx4jProperties.getProperty(MAX_BYTES_PROPERTY, DEFAULT_MAX_BYTES);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) uri.toURL().openConnection();
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "docx4j");
            int status = c.getResponseCode();
            if (status / 100 != 2) {
                return "HTTP " + status;
            }
            /*
             * The read timeout is per read, so a server trickling bytes slowly never trips it:
             * the whole body gets three read timeouts in all.
             */
            long deadline = System.nanoTime() + 3L * timeout * 1_000_000L;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    if (out.size() > max) {
                        return "larger than " + MAX_BYTES_PROPERTY + " (" + max + " bytes)";
                    }
                    if (System.nanoTime() > deadline) {
                        return "still arriving after " + (3L * timeout) + " ms";
                    }
                }
            }
            if (out.size() == 0) {
                return "no bytes";
            }
            memo.fetched.put(target, out.toByteArray());
            return null;
        } catch (SocketTimeoutException | ConnectException | UnknownHostException e) {
            memo.deadHosts.put(host, e.getClass().getSimpleName());
            return "its host didn't answer: " + e;
        } catch (Exception e) {
            return "the fetch failed: " + e;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * What the bytes are, from their magic numbers; {@code application/octet-stream} when they
     * are none of these.
     */
    private static String contentType(byte[] b) {
        if (starts(b, 0x89, 'P', 'N', 'G')) return "image/png";
        if (starts(b, 0xFF, 0xD8)) return "image/jpeg";
        if (starts(b, 'G', 'I', 'F')) return "image/gif";
        if (starts(b, 'B', 'M')) return "image/bmp";
        if (starts(b, 'I', 'I', 42, 0) || starts(b, 'M', 'M', 0, 42)) return "image/tiff";
        if (starts(b, 0xD7, 0xCD, 0xC6, 0x9A) || starts(b, 1, 0, 9, 0)) return "image/x-wmf";
        if (starts(b, 1, 0, 0, 0)) return "image/x-emf";
        return "application/octet-stream";
    }

    private static String extension(byte[] b) {
        switch (contentType(b)) {
            case "image/png": return "png";
            case "image/jpeg": return "jpeg";
            case "image/gif": return "gif";
            case "image/bmp": return "bmp";
            case "image/tiff": return "tiff";
            case "image/x-wmf": return "wmf";
            case "image/x-emf": return "emf";
            default: return "bin";
        }
    }

    private static boolean starts(byte[] b, int... head) {
        if (b.length < head.length) return false;
        for (int i = 0; i < head.length; i++) {
            if ((b[i] & 0xff) != head[i]) return false;
        }
        return true;
    }
}
