/*
 * Turns Markdown text into HTML with CommonMark, adding table syntax and automatic links for bare
 * URLs.
 */
package com.brarorex.barista.domain.product.parser

import org.commonmark.Extension
import org.commonmark.ext.autolink.AutolinkExtension
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

/**
 * The same extensions go to both parser and renderer, since tables must be supported when parsing
 * and when rendering.
 */
private val commonmarkExtensions: List<Extension> = listOf(TablesExtension.create(), AutolinkExtension.create())

class MarkdownConverter {

    // Built once per converter and reused for every call.
    private val markdownParser: Parser =
        Parser
            .builder()
            .extensions(commonmarkExtensions)
            .build()
    private val htmlRenderer: HtmlRenderer =
        HtmlRenderer
            .builder()
            .extensions(commonmarkExtensions)
            .build()

    fun toHtml(markdown: String): String {
        return htmlRenderer.render(markdownParser.parse(markdown))
    }
}
