/*
 * Copies a package's three property parts into a map the caller supplies, under the keys "core",
 * "app" and "custom", each holding an insertion-ordered map from property name to value. read
 * checks each part and its unmarshalled element for null before handing the element to core, app
 * or custom, so a missing part leaves its key out. A part that is present but whose values are all
 * absent or empty still yields an empty map. Each converter passes its values through put, which
 * drops nulls and empty strings, and Dublin Core elements through literal, which flattens their
 * text.
 */
package org.docx4j.model.text;

import jakarta.xml.bind.JAXBElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.docx4j.docProps.core.CoreProperties;
import org.docx4j.docProps.core.dc.elements.SimpleLiteral;
import org.docx4j.docProps.extended.Properties;
import org.docx4j.openpackaging.packages.OpcPackage;

/**
 * The document's property parts: core, app and custom, read through docx4j's typed part objects. A
 * property that is absent or an empty string is left out.
 */
final class Metadata {

  private Metadata() {
  }

  /**
   * A null package adds nothing; otherwise entries already in the caller's map under these three
   * keys are replaced.
   */
  static void read(OpcPackage pkg, Map<String, Object> metadata) {
    if (pkg == null) {
      return;
    }
    if (pkg.getDocPropsCorePart() != null && pkg.getDocPropsCorePart().getJaxbElement() != null) {
      metadata.put("core", core(pkg.getDocPropsCorePart().getJaxbElement()));
    }
    if (pkg.getDocPropsExtendedPart() != null && pkg.getDocPropsExtendedPart().getJaxbElement() != null) {
      metadata.put("app", app(pkg.getDocPropsExtendedPart().getJaxbElement()));
    }
    if (pkg.getDocPropsCustomPart() != null && pkg.getDocPropsCustomPart().getJaxbElement() != null) {
      metadata.put("custom", custom(pkg.getDocPropsCustomPart().getJaxbElement()));
    }
  }

  /**
   * Dublin Core elements, including created and modified, go through literal, while the others are
   * stored as the getters return them. The keys are added in the order listed, which is the order
   * a caller iterating the map sees.
   */
  private static Map<String, Object> core(CoreProperties c) {
    Map<String, Object> m = new LinkedHashMap<>();
    put(m, "title", literal(c.getTitle()));
    put(m, "subject", literal(c.getSubject()));
    put(m, "creator", literal(c.getCreator()));
    put(m, "keywords", c.getKeywords());
    put(m, "description", literal(c.getDescription()));
    put(m, "category", c.getCategory());
    put(m, "contentStatus", c.getContentStatus());
    put(m, "language", literal(c.getLanguage()));
    put(m, "identifier", literal(c.getIdentifier()));
    put(m, "version", c.getVersion());
    put(m, "revision", c.getRevision());
    put(m, "lastModifiedBy", c.getLastModifiedBy());
    put(m, "created", literal(c.getCreated()));
    put(m, "modified", literal(c.getModified()));
    put(m, "lastPrinted", date(c.getLastPrinted()));
    return m;
  }

  private static Map<String, Object> app(Properties props) {
    Map<String, Object> m = new LinkedHashMap<>();
    put(m, "Application", props.getApplication());
    put(m, "AppVersion", props.getAppVersion());
    put(m, "Company", props.getCompany());
    put(m, "Manager", props.getManager());
    put(m, "Template", props.getTemplate());
    put(m, "HyperlinkBase", props.getHyperlinkBase());
    put(m, "TotalTime", props.getTotalTime());
    put(m, "DocSecurity", props.getDocSecurity());
    return m;
  }

  private static Map<String, Object> custom(org.docx4j.docProps.custom.Properties props) {
    Map<String, Object> m = new LinkedHashMap<>();
    // A property with no name is skipped; if two properties share a name, the later value replaces
    // the earlier one.
    for (org.docx4j.docProps.custom.Properties.Property property : props.getProperty()) {
      if (property.getName() == null) {
        continue;
      }
      // When none of a property's typed values is set, value returns null and put leaves that name
      // out.
      put(m, property.getName(), value(property));
    }
    return m;
  }

  /** Custom property values come in many typed blanks; the first one set is the value. */
  private static Object value(org.docx4j.docProps.custom.Properties.Property p) {
    // The checks run in a fixed order, so when several values are set the earliest in this list
    // wins; a property with both lpwstr and i4 set yields the string.
    if (p.getLpwstr() != null) {
      return p.getLpwstr();
    }
    if (p.getLpstr() != null) {
      return p.getLpstr();
    }
    if (p.getBstr() != null) {
      return p.getBstr();
    }
    if (p.isBool() != null) {
      return p.isBool();
    }
    if (p.getI1() != null) {
      return p.getI1();
    }
    if (p.getI2() != null) {
      return p.getI2();
    }
    if (p.getI4() != null) {
      return p.getI4();
    }
    if (p.getI8() != null) {
      return p.getI8();
    }
    if (p.getInt() != null) {
      return p.getInt();
    }
    if (p.getUi1() != null) {
      return p.getUi1();
    }
    if (p.getUi2() != null) {
      return p.getUi2();
    }
    if (p.getUi4() != null) {
      return p.getUi4();
    }
    if (p.getUi8() != null) {
      return p.getUi8();
    }
    if (p.getUint() != null) {
      return p.getUint();
    }
    if (p.getR4() != null) {
      return p.getR4();
    }
    if (p.getR8() != null) {
      return p.getR8();
    }
    if (p.getDecimal() != null) {
      return p.getDecimal();
    }
    // Both time kinds become their XML lexical form, so the map holds strings rather than calendar
    // objects.
    if (p.getFiletime() != null) {
      return date(p.getFiletime());
    }
    if (p.getDate() != null) {
      return date(p.getDate());
    }
    if (p.getCy() != null) {
      return p.getCy();
    }
    if (p.getError() != null) {
      return p.getError();
    }
    return null;
  }

  private static void put(Map<String, Object> m, String name, Object value) {
    if (value == null) {
      return;
    }
    // Only an empty string counts as absent; values of other types, such as zero or false, are
    // kept.
    if (value instanceof String && ((String) value).isEmpty()) {
      return;
    }
    m.put(name, value);
  }

  /** A {@code dc:} element is a {@code SimpleLiteral}, possibly wrapped in a {@code JAXBElement}. */
  private static String literal(Object o) {
    Object v = o instanceof JAXBElement ? ((JAXBElement<?>) o).getValue() : o;
    if (!(v instanceof SimpleLiteral)) {
      return null;
    }
    List<String> content = ((SimpleLiteral) v).getContent();
    // Several content strings are joined with no separator; a null or empty list yields null,
    // which put then drops.
    return content == null || content.isEmpty() ? null : String.join("", content);
  }

  /** A date in its XML lexical form, or null. */
  private static String date(XMLGregorianCalendar c) {
    return c == null ? null : c.toXMLFormat();
  }
}
