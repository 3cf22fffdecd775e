/*
 * Converts Markdown into an immutable tree of tag, text and attribute nodes. A CommonMark parser
 * and HTML renderer share one extension list. In HTML mode, Markdown inside details blocks is
 * rendered first. The full HTML is then loaded with Jsoup, active-content elements are stripped,
 * and the body is walked into Node records.
 */
package com.solraro.gadgetsandgizmos.lib.documentation;

import org.jsoup.Jsoup;

/** Renders Markdown to HTML and exposes the sanitized result as an immutable node tree. */
public record MarkdownDocument(java.util.List<MarkdownDocument.Node> nodes) {
    private static final java.util.List<org.commonmark.Extension> EXTENSIONS = java.util.List.of(
            org.commonmark.ext.autolink.AutolinkExtension.create(),
            org.commonmark.ext.gfm.tables.TablesExtension.create(),
            org.commonmark.ext.gfm.strikethrough.StrikethroughExtension.create(),
            org.commonmark.ext.task.list.items.TaskListItemsExtension.create(),
            org.commonmark.ext.footnotes.FootnotesExtension.create(),
            org.commonmark.ext.heading.anchor.HeadingAnchorExtension.create());
    /**
     * Case-insensitive and dot-matches-newline; group 1 is the opening details tag through its
     * summary, group 2 the body up to the next closing tag, group 3 that closing tag.
     */
    private static final java.util.regex.Pattern DETAILS = java.util.regex.Pattern.compile(
            "(?is)(<details\\b[^>]*>\\s*<summary\\b[^>]*>.*?</summary>)(.*?)(</details>)");

    public MarkdownDocument {
        nodes = java.util.List.copyOf(nodes);
    }

    /**
     * Raw HTML in the input reaches the output, subject to the element removal done after
     * rendering.
     */
    public static MarkdownDocument parse(String markdown) {
        return parse(markdown, true);
    }

    /** Parses input as literal text, escaping any embedded HTML. */
    public static MarkdownDocument parseText(String markdown) {
        return parse(markdown, false);
    }

    private static MarkdownDocument parse(String markdown, boolean html) {
        var parser = org.commonmark.parser.Parser.builder().extensions(EXTENSIONS).build();
        // Text mode escapes embedded HTML and turns soft line breaks into br tags, so single
        // newlines still show as breaks.
        var renderer = org.commonmark.renderer.html.HtmlRenderer.builder()
                .extensions(EXTENSIONS).sanitizeUrls(true)
                .escapeHtml(!html)
                .softbreak(html ? "\n" : "<br />").build();
        // A null input is parsed as an empty document.
        var ast = parser.parse(markdown == null ? "" : markdown);
        // Render Markdown inside <details> bodies, which CommonMark would otherwise leave as raw HTML.
        if (html) {
            ast.accept(new org.commonmark.node.AbstractVisitor() {
                @Override
                public void visit(org.commonmark.node.HtmlBlock block) {
                    var matcher = DETAILS.matcher(block.getLiteral());
                    // The body is stripped so its indentation is not read as a code block.
                    // quoteReplacement keeps any dollar signs or backslashes in the rendered HTML
                    // from being read as group references.
                    block.setLiteral(matcher.replaceAll(match -> java.util.regex.Matcher.quoteReplacement(
                            match.group(1) + renderer.render(parser.parse(match.group(2).strip())) + match.group(3))));
                }
            });
        }
        var body = Jsoup.parseBodyFragment(renderer.render(ast)).body();
        // Removes each listed element together with everything inside it.
        body.select("script, style, iframe, object, embed, form").remove();
        return new MarkdownDocument(children(body));
    }

    /**
     * Text nodes become "#text" nodes with empty attributes. Elements keep their normalized name
     * and attributes and recurse into their children. Comments and other node kinds are dropped.
     */
    private static java.util.List<Node> children(org.jsoup.nodes.Element parent) {
        var nodes = new java.util.ArrayList<Node>();
        for (var node : parent.childNodes()) {
            if (node instanceof org.jsoup.nodes.TextNode text) {
                String value = text.getWholeText();
                // A hard break already ends the line; drop the newline the renderer emits after it.
                if (node.previousSibling() instanceof org.jsoup.nodes.Element previous
                        && previous.normalName().equals("br") && value.startsWith("\n")) {
                    value = value.substring(1);
                }
                // Whole text keeps the original whitespace rather than Jsoup's normalized form.
                nodes.add(new Node("#text", value, java.util.Map.of(), java.util.List.of()));
            } else if (node instanceof org.jsoup.nodes.Element element) {
                var attrs = new java.util.LinkedHashMap<String, String>();
                for (var attr : element.attributes()) attrs.put(attr.getKey(), attr.getValue());
                nodes.add(new Node(element.normalName(), "", attrs, children(element)));
            }
        }
        return java.util.List.copyOf(nodes);
    }

    public record Node(String tag, String text, java.util.Map<String, String> attributes, java.util.List<Node> children) {
        public Node {
            attributes = java.util.Map.copyOf(attributes);
            children = java.util.List.copyOf(children);
        }

        /**
         * Returns an empty string, never null, when the attribute is absent.
         */
        public String attribute(String key) {
            return attributes.getOrDefault(key, "");
        }

        /**
         * Concatenates the text of every descendant depth-first, ignoring tags and attributes.
         */
        public String plainText() {
            if (tag.equals("#text")) return text;
            return children.stream()
                    .map(Node::plainText)
                    .collect(java.util.stream.Collectors.joining());
        }
    }
}
