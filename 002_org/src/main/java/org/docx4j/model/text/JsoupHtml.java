package org.docx4j.model.text;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.parser.Parser;
import org.w3c.dom.Document;

/**
 * The HTML parser, behind an optional dependency: {@link #present()} says whether it can be loaded.
 */
final class JsoupHtml {

  /** The deepest nesting the parser builds. */
  static final int MAX_DEPTH = 256;

  /**
   * This cache is not synchronized. Concurrent first calls may each probe the class path, but they
   * store the same answer.
   */
  private static Boolean present;

  private JsoupHtml() {
  }

  /**
   * Whether the HTML parser is on this class's class path, tried once and remembered.
   *
   * @return whether it is
   */
  static boolean present() {
    if (present == null) {
      try {
        // initialize=false only checks that the class can load, without running jsoup's static
        // initialisers.
        Class.forName("org.jsoup.Jsoup", false, JsoupHtml.class.getClassLoader());
        present = Boolean.TRUE;
      } catch (ClassNotFoundException | LinkageError e) {
        present = Boolean.FALSE;
      }
    }
    return present;
  }

  /**
   * A chunk's markup, parsed and converted to a W3C DOM.
   *
   * @param html the markup
   * @return the parsed document, in the shape the model expects
   */
  static Document parse(String html) {
    // A leading byte order mark is dropped.
    if (html.startsWith("\ufeff")) {
      html = html.substring(1);
    }
    Parser parser = Parser.htmlParser();
    try {
      // The catch lets an older jsoup without setMaxDepth still parse, only without the nesting
      // bound.
      parser.setMaxDepth(MAX_DEPTH);
    } catch (NoSuchMethodError old) {
      // An older jsoup has no depth bound to set.
    }
    return new W3CDom().fromJsoup(Jsoup.parse(html, "", parser));
  }
}
