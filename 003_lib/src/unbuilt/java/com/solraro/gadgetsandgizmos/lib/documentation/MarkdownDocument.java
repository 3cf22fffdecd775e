/*
 * Turns markdown text into an immutable tree of tag and text nodes. parse renders the markdown to
 * HTML with CommonMark and its extensions, first rendering markdown found inside details blocks.
 * It then parses the HTML with jsoup, removes script-like and embedding elements, and converts the
 * remaining jsoup tree recursively into Node records.
 */
package com.solraro.gadgetsandgizmos.lib.documentation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.commonmark.Extension;
import org.commonmark.ext.autolink.AutolinkExtension;
import org.commonmark.ext.footnotes.FootnotesExtension;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.ext.heading.anchor.HeadingAnchorExtension;
import org.commonmark.ext.task.list.items.TaskListItemsExtension;
import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.HtmlBlock;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;

public record MarkdownDocument(List<MarkdownDocument.Node> nodes) {
    /**
     * The same list goes to parser and renderer, since extension nodes produced by parsing render
     * only with their matching renderer extension.
     */
    private static final List<Extension> EXTENSIONS = List.of(
            AutolinkExtension.create(), TablesExtension.create(), StrikethroughExtension.create(),
            TaskListItemsExtension.create(), FootnotesExtension.create(), HeadingAnchorExtension.create());
    /**
     * Groups are the opening tag through </summary>, the inner body, and </details>; the flags
     * allow any case and multi-line matches.
     */
    private static final Pattern DETAILS = Pattern.compile("(?is)(<details\\b[^>]*>\\s*<summary\\b[^>]*>.*?</summary>)(.*?)(</details>)");

    public MarkdownDocument {
        nodes = List.copyOf(nodes);
    }

    public static MarkdownDocument parse(String markdown) {
        Parser parser = Parser.builder().extensions(EXTENSIONS).build();
        HtmlRenderer renderer = HtmlRenderer.builder().extensions(EXTENSIONS).sanitizeUrls(true).build();
        // A null input is treated as empty text, giving a document with no nodes.
        org.commonmark.node.Node ast = parser.parse(markdown == null ? "" : markdown);
        // Render markdown nested inside <details> blocks, which would otherwise stay raw text
        ast.accept(new AbstractVisitor() {
            @Override
            public void visit(HtmlBlock block) {
                Matcher matcher = DETAILS.matcher(block.getLiteral());
                // quoteReplacement is needed because rendered HTML may contain "$" or "\", which
                // replaceAll would otherwise read as group references or escapes.
                block.setLiteral(matcher.replaceAll(match -> Matcher.quoteReplacement(
                        match.group(1) + renderer.render(parser.parse(match.group(2).strip())) + match.group(3))));
            }
        });
        Element body = Jsoup.parseBodyFragment(renderer.render(ast)).body();
        // Removed after parsing so that neither raw HTML blocks nor rendered markdown can keep
        // these elements.
        body.select("script, style, iframe, object, embed, form").remove();
        return new MarkdownDocument(children(body));
    }

    /**
     * Text nodes become "#text" nodes carrying their full text, elements keep their attributes in
     * document order, and comments and other node kinds are dropped.
     */
    private static List<Node> children(Element parent) {
        ArrayList<Node> nodes = new ArrayList<>();
        for (org.jsoup.nodes.Node node : parent.childNodes()) {
            if (node instanceof TextNode text) {
                nodes.add(new Node("#text", text.getWholeText(), Map.of(), List.of()));
                continue;
            }
            if (!(node instanceof Element element)) continue;
            LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
            for (Attribute attr : element.attributes()) attrs.put(attr.getKey(), attr.getValue());
            // normalName gives the lower-case tag name, so callers can compare tags without case
            // handling.
            nodes.add(new Node(element.normalName(), "", attrs, children(element)));
        }
        return List.copyOf(nodes);
    }

    public record Node(String tag, String text, Map<String, String> attributes, List<Node> children) {
        public Node {
            attributes = Map.copyOf(attributes);
            children = List.copyOf(children);
        }

        public String attribute(String key) {
            // A missing attribute reads as an empty string rather than null.
            return attributes.getOrDefault(key, "");
        }

        /**
         * Concatenates descendant text in document order; elements with no text children, such as
         * images, contribute nothing.
         */
        public String plainText() {
            if (tag.equals("#text")) {
                return text;
            }
            return children.stream().map(Node::plainText).collect(Collectors.joining());
        }
    }
}
