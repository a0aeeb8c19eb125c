package org.docx4j.model.text;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.docx4j.XmlUtils;
import org.docx4j.model.datastorage.StoreItemResolver;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.utils.XPathFactoryUtil;
import org.docx4j.wml.CTDataBinding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The data a content control is bound to: docProps/core.xml, docProps/app.xml,
 * or a custom XML part.
 *
 * It is read-only, and each store item's document is built the first time it is
 * asked for and kept. Each source is held as XML rather than as java objects, so
 * its bindings can be evaluated by XPath.
 *
 */
final class BoundValues {

    private static final Logger log = LoggerFactory.getLogger(BoundValues.class);

    private final WordprocessingMLPackage pkg;

    private final Map<String, Document> documents = new HashMap<>();

    BoundValues(WordprocessingMLPackage pkg) {

        this.pkg = pkg;
    }

    /**
     * The value a data binding holds, or null when it does not resolve.
     *
     * @param binding The binding.
     * @return The resolved text, or null.
     */
    String value(CTDataBinding binding) {

        if (pkg == null || binding == null
                || binding.getXpath() == null || binding.getStoreItemID() == null) {
            return null;
        }

        Document doc = document(binding);
        if (doc == null) {
            return null;
        }

        try {

            XPath xpath = XPathFactoryUtil.newXPath();
            xpath.setNamespaceContext(new Mappings(binding.getPrefixMappings()));

            NodeList results;
            // The lock is on the shared document, because DOM documents aren't safe for concurrent
            // reads and each one is cached and reused across calls.
            synchronized (doc) {
                results = (NodeList) xpath.evaluate(binding.getXpath(), doc, XPathConstants.NODESET);
            }
            if (results == null || results.getLength() == 0) {
                return null;
            }

            Node node = results.item(0);

            // An attribute's value is its own; any other node gives the text of its whole subtree.
            return node instanceof Attr ? ((Attr) node).getValue() : node.getTextContent();

        } catch (Exception e) {
            log.debug("The binding " + binding.getXpath() + " doesn't resolve: " + e.getMessage());
            return null;
        }
    }

    /**
     * The document the binding points at, built once.
     *
     * @param binding The binding.
     * @return Its document, or null when the store item is nowhere in the package.
     */
    private Document document(CTDataBinding binding) {

        String storeItemId = binding.getStoreItemID();

        Document doc = null;

        CustomXmlPart part = null;
        // Keys are upper-cased, so store item IDs that differ only in case share one cache entry.
        String key = storeItemId.toUpperCase(Locale.ROOT);

        // The core and extended property parts have fixed store item IDs and are looked up
        // directly, not through the custom XML parts.
        if(!key.equals("{6C3C8BC8-F283-45AE-878A-BAB7291924A1}") // docProps/core.xml
                && !key.equals("{6668398D-A668-4E3E-A5EB-62B293D839F1}") // docProps/app.xml
                )
        {

            if(pkg.getCustomXmlDataStorageParts() != null)
            {
                part = StoreItemResolver.resolve(
                        pkg.getCustomXmlDataStorageParts(),
                        storeItemId,
                        binding.getXpath(), binding.getPrefixMappings(), false);

                // A store item that resolves to no part gives no value, and isn't cached.
                if(part == null)
                {
                    return null;
                }
                if (part.getItemId() != null) {

                    // The cache is keyed by the part's own item ID, so different IDs that resolve
                    // to the same part share a document.
                    key = part.getItemId().toUpperCase(Locale.ROOT);
                }
            }
        }

        if (documents.containsKey(key)) {
            return documents.get(key);
        }

        try {

            if (key.equals("{6C3C8BC8-F283-45AE-878A-BAB7291924A1}")) { // docProps/core.xml

                doc = marshal(pkg.getDocPropsCorePart());

            } else if (key.equals("{6668398D-A668-4E3E-A5EB-62B293D839F1}")) { // docProps/app.xml

                doc = marshal(pkg.getDocPropsExtendedPart());

            } else if (part instanceof CustomXmlDataStoragePart
                    && ((CustomXmlDataStoragePart) part).getData() != null) {

                doc = ((CustomXmlDataStoragePart) part).getData().getDocument();

            } else if (part instanceof JaxbXmlPart) {

                doc = marshal((JaxbXmlPart<?>) part);
            }

        } catch (Exception e) {
            log.debug("No document for the store item " + storeItemId + ": " + e.getMessage());
        }

        // A null document is cached too, so a store item that failed to build isn't retried.
        documents.put(key, doc);

        return doc;
    }

    /**
     * Marshals a JAXB part to a DOM document, so it can be queried by XPath.
     *
     * @param part The part to marshal.
     * @return Its document; null when it carries nothing.
     */
    private static Document marshal(JaxbXmlPart<?> part) {

        if (part == null || part.getJaxbElement() == null) {
            return null;
        }

        return XmlUtils.marshaltoW3CDomDocument(part.getJaxbElement(), part.getJAXBContext());
    }

    /**
     * The prefix mappings of the binding, as a namespace context for its xpath.
     *
     * An unbound prefix resolves to the empty namespace.
     */
    static final class Mappings implements NamespaceContext {

        private final Map<String, String> uris = new HashMap<>();

        Mappings(String mappings) {
            uris.putAll(parse(mappings));
        }

        /**
         * The xmlns:prefix='uri' declarations of w:dataBinding/@w:prefixMappings; docx4j only
         * registers such mappings globally.
         */
        private static Map<String, String> parse(String mappings) {
            Map<String, String> out = new HashMap<>();
            if (mappings == null) {
                return out;
            }
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("xmlns(?::([^\\s=]+))?\\s*=\\s*(['\"])(.*?)\\2").matcher(mappings);
            while (m.find()) {
                out.put(m.group(1) == null ? "" : m.group(1), m.group(3));
            }
            return out;
        }

        @Override
        public String getNamespaceURI(String prefix) {

            if (prefix == null) {
                // NamespaceContext requires an IllegalArgumentException for a null prefix.
                throw new IllegalArgumentException();
            }
            if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
                return XMLConstants.XML_NS_URI;
            }

            String uri = uris.get(prefix);

            // An unknown prefix maps to the empty namespace rather than null, as NamespaceContext
            // requires.
            return uri == null ? XMLConstants.NULL_NS_URI : uri;
        }

        @Override
        public String getPrefix(String namespaceURI) {

            // With several prefixes for one URI, whichever HashMap iteration meets first is
            // returned.
            for (Map.Entry<String, String> entry : uris.entrySet()) {
                if (entry.getValue().equals(namespaceURI)) {
                    return entry.getKey();
                }
            }

            return null;
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI) {

            String prefix = getPrefix(namespaceURI);

            return prefix == null ? Collections.emptyIterator() : java.util.Collections.singleton(prefix).iterator();
        }
    }
}
