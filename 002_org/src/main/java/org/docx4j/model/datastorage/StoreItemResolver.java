package org.docx4j.model.datastorage;

import java.util.Locale;
import java.util.Map;

import org.docx4j.openpackaging.parts.CustomXmlPart;

/**
 * Finds the custom XML part a data binding's store item ID names. The package keys its custom
 * XML parts by item ID; IDs are matched whatever their case, as docx4j's binding traversers
 * lower-case them before the lookup.
 */
public final class StoreItemResolver {

	private StoreItemResolver() {
	}

	/**
	 * The part for the store item ID, or null.
	 *
	 * @param parts the package's custom XML parts by item ID
	 * @param storeItemId the binding's w:storeItemID
	 * @param xpath the binding's xpath
	 * @param prefixMappings the binding's prefix mappings
	 * @param byXPath when the ID names no part, whether the one part whose document answers the
	 *        xpath is taken
	 */
	public static CustomXmlPart resolve(Map<String, CustomXmlPart> parts, String storeItemId,
			String xpath, String prefixMappings, boolean byXPath) {
		if (parts == null) {
			return null;
		}
		if (storeItemId != null) {
			CustomXmlPart p = parts.get(storeItemId);
			if (p == null) {
				p = parts.get(storeItemId.toLowerCase(Locale.ROOT));
			}
			if (p != null) {
				return p;
			}
			for (Map.Entry<String, CustomXmlPart> e : parts.entrySet()) {
				if (e.getKey() != null && e.getKey().equalsIgnoreCase(storeItemId)) {
					return e.getValue();
				}
			}
		}
		if (!byXPath || xpath == null) {
			return null;
		}
		CustomXmlPart found = null;
		for (CustomXmlPart p : parts.values()) {
			try {
				if (!p.xpathGetString(xpath, prefixMappings).isEmpty()) {
					if (found != null) {
						return null;
					}
					found = p;
				}
			} catch (Exception e) {
				// a part the xpath cannot be read against does not answer it
			}
		}
		return found;
	}
}
