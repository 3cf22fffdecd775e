/*
 * Turns Markdown source into wrapped Minecraft text lines. parse hands the parser's node tree to
 * the recursive blocks/list walkers, which flatten it into BlockContent entries. Each entry holds
 * a styled component, a pixel indent, the markers of enclosing list items and an optional prefix
 * marker. layout then word-wraps those entries for one Font and width. Both stages are memoized in
 * access-ordered maps that keep at most 96 entries and are guarded by locking on the map itself.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.documentation.MarkdownDocument;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Minecraft layout over the structural Markdown {@link MarkdownDocument} parser. */
public final class MarkdownText {
    /**
     * Pixels added to the indent for each level of list nesting, before the widths of the item
     * markers are counted.
     */
    private static final int LIST_INDENT = 12;
    /**
     * Tags collected into a running paragraph rather than starting a block of their own; any other
     * tag first flushes the pending run.
     */
    private static final Set<String> INLINE = Set.of(
        "#text", "a", "strong", "b", "em", "i", "del", "s", "strike", "code",
        "kbd", "samp", "input", "span", "sup", "sub", "u", "ins", "img", "br");
    /**
     * Access-ordered map with removeEldestEntry, so the least recently used source is dropped once
     * a 97th entry arrives.
     */
    private static final Map<String, Document> DOCUMENTS = new LinkedHashMap<>(96, .75F, true) {
        protected boolean removeEldestEntry(Map.Entry<String, Document> e) {
            return size() > 96;
        }
    };

    /**
     * Layouts are cached per font, document and width; a Document that is evicted and reparsed is
     * a new object, so its layouts are computed again.
     */
    private static final Map<Key, List<Line>> LAYOUTS = new LinkedHashMap<>(96, .75F, true) {
        protected boolean removeEldestEntry(Map.Entry<Key, List<Line>> e) {
            return size() > 96;
        }
    };

    private MarkdownText() {
    }

    public record Line(FormattedCharSequence text, int indent) {
        /** Recovers the exact visual string, including prefixes combined by list/table layout. */
        public String plainText() {
            // Walks the sequence code point by code point, so the list or quote marker that layout
            // composited into the first line is included.
            var out = new StringBuilder();
            text.accept((index, style, codePoint) -> {
                out.appendCodePoint(codePoint);
                return true;
            });
            return out.toString();
        }
    }

    public record Block(Component text, int indent) {
    }

    /**
     * ancestors are the markers of enclosing list items, whose widths layout adds to the indent;
     * marker is printed only before the first wrapped line.
     */
    private record BlockContent(Component text, int indent, List<String> ancestors, String marker) {
        private BlockContent {
            // Copied so that later changes to the caller's list cannot alter the stored block.
            ancestors = List.copyOf(ancestors);
        }

        /**
         * Spacer test used by gap and trim: no marker and no visible text.
         */
        private boolean empty() {
            return marker.isEmpty() && text.getString().isEmpty();
        }

        private Component markedText() {
            return marker.isEmpty() ? text : Component.literal(marker).append(text);
        }
    }

    /**
     * Document does not override equals, so keys compare documents by identity; width is already
     * clamped to at least 1.
     */
    private record Key(Font font, Document document, int width) {
    }

    public static final class Document {
        private final String source;
        private final List<BlockContent> blocks;

        private Document(String source, List<BlockContent> blocks) {
            this.source = source;
            this.blocks = List.copyOf(blocks);
        }

        public String source() {
            return source;
        }

        /**
         * Builds fresh Blocks on every call, folding the marker into the text and deep-copying the
         * components, so callers never receive the cached component trees.
         */
        public List<Block> blocks() {
            return blocks.stream()
                .map(b -> new Block(copy(b.markedText()), b.indent()))
                .toList();
        }
    }

    /**
     * A null source is treated as empty text; the parse runs inside computeIfAbsent while the
     * cache lock is held.
     */
    public static Document parse(String source) {
        var text = source == null ? "" : source;
        synchronized (DOCUMENTS) {
            return DOCUMENTS.computeIfAbsent(text, s -> {
                var blocks = new ArrayList<BlockContent>();
                blocks(MarkdownDocument.parseText(s).nodes(), 0, List.of(), blocks);
                // Drops trailing spacers that the last block's gap left behind.
                trim(blocks);
                return new Document(s, blocks);
            });
        }
    }

    public static List<Line> layout(Font font, String source, int width) {
        return layout(font, parse(source), width);
    }

    /**
     * Returns an immutable list that is shared by later calls with the same font, document and
     * width.
     */
    public static List<Line> layout(Font font, Document document, int width) {
        var key = new Key(font, document, Math.max(1, width));
        synchronized (LAYOUTS) {
            var previous = LAYOUTS.get(key);
            if (previous != null) return previous;
            var lines = new ArrayList<Line>();
            for (var block : document.blocks) {
                var ancestorIndent = block.ancestors().stream().mapToInt(font::width).sum();
                var markerIndent = font.width(block.marker());
                // Clamps the indent so the marker plus at least 10 pixels still fit. For example,
                // with width 20, marker width 8 and wanted indent 30, the result is min(30, 2) =
                // 2, text starts at 10 and wraps at 10 pixels.
                var indent = Math.min(block.indent() + ancestorIndent,
                    Math.max(0, key.width() - markerIndent - 10));
                var textIndent = indent + markerIndent;
                var wrapped = font.split(block.text(), Math.max(1, key.width() - textIndent));
                // A marker-only item or an empty spacer wraps to nothing but still takes one line,
                // showing just the marker, which may be blank.
                if (wrapped.isEmpty())
                    lines.add(new Line(FormattedCharSequence.forward(block.marker(), Style.EMPTY), indent));
                else for (var i = 0; i < wrapped.size(); i++) {
                    var content = wrapped.get(i);
                    // The first row starts at indent with the marker in front; continuation rows
                    // start at textIndent so they line up under the text, not the marker.
                    if (i == 0 && !block.marker().isEmpty()) {
                        lines.add(new Line(FormattedCharSequence.composite(
                            FormattedCharSequence.forward(block.marker(), Style.EMPTY), content), indent));
                    } else {
                        lines.add(new Line(content, textIndent));
                    }
                }
            }
            // Guarantees callers at least one line, even for an empty document.
            if (lines.isEmpty()) lines.add(new Line(FormattedCharSequence.EMPTY, 0));
            var result = List.copyOf(lines);
            LAYOUTS.put(key, result);
            return result;
        }
    }

    /** Converts Markdown into simple blocks with their indentation. */
    public static List<Block> blocks(String source) {
        return parse(source).blocks();
    }

    private static void blocks(List<MarkdownDocument.Node> nodes, int indent,
                               List<String> ancestors, List<BlockContent> result) {
        // Consecutive inline nodes are buffered and merged into a single paragraph block when a
        // block tag or the end of the list is reached.
        var inline = new ArrayList<MarkdownDocument.Node>();
        for (var node : nodes) {
            if (INLINE.contains(node.tag())) {inline.add(node); continue;}
            flush(inline, indent, ancestors, result);
            switch (node.tag()) {
                case "p" -> {
                    add(result, inline(node, Style.EMPTY), indent, ancestors);
                    gap(result);
                }
                // Headings and summary are bolded and surrounded by spacers; gap never doubles an
                // existing spacer.
                case "h1", "h2", "h3", "h4", "h5", "h6", "summary" -> {
                    gap(result);
                    add(result, inline(node, Style.EMPTY.withBold(true)), indent, ancestors);
                    gap(result);
                }
                case "ul", "ol" -> {
                    list(node, indent + LIST_INDENT, ancestors, result);
                    gap(result);
                }
                // Children are laid out 8 pixels deeper, then "> " is prefixed to every non-spacer
                // block they produced. Nested quotes become "> > " and list items become "> • ".
                case "blockquote" -> {
                    var first = result.size();
                    blocks(node.children(), indent + 8, ancestors, result);
                    for (var i = first; i < result.size(); i++) {
                        var block = result.get(i);
                        if (!block.empty()) result.set(i, new BlockContent(block.text(), block.indent(),
                            block.ancestors(), "> " + block.marker()));
                    }
                    gap(result);
                }
                case "pre" -> {
                    gap(result);
                    // Only one trailing newline is removed, and split with -1 keeps empty inner
                    // and trailing lines, so blank code lines survive.
                    var code = node.plainText().replaceFirst("\\n$", "");
                    for (var line : code.split("\n", -1))
                        result.add(new BlockContent(Component.literal(line).withStyle(codeStyle(Style.EMPTY)),
                            indent + 4, ancestors, ""));
                    gap(result);
                }
                case "hr" -> {
                    gap(result);
                    result.add(new BlockContent(Component.literal("────────────"), indent, ancestors, ""));
                    gap(result);
                }
                // Only td and th children count, and th cells are bold. The " | " separator is
                // added only once the row has visible text, so leading empty cells add none.
                case "tr" -> {
                    var row = Component.empty();
                    for (var cell : node.children()) {
                        if (!(cell.tag().equals("td") || cell.tag().equals("th"))) continue;
                        if (!row.getString().isEmpty()) row.append(" | ");
                        row.append(inline(cell, Style.EMPTY.withBold(cell.tag().equals("th"))));
                    }
                    add(result, row, indent, ancestors);
                }
                // Any other container, such as a table or div, is walked at the same indent with
                // no styling of its own.
                default -> blocks(node.children(), indent, ancestors, result);
            }
        }
        flush(inline, indent, ancestors, result);
    }

    /**
     * Numbering starts at 1 unless a parseable start attribute is present; a malformed value
     * leaves it at 1.
     */
    private static void list(MarkdownDocument.Node node, int indent, List<String> ancestors,
                             List<BlockContent> result) {
        var number = 1;
        try {
            if (!node.attribute("start").isEmpty()) number = Integer.parseInt(node.attribute("start"));
        } catch (NumberFormatException e) {
        }
        // Non-li children are skipped and do not use up a number.
        for (var item : node.children()) if (item.tag().equals("li")) {
            var marker = node.tag().equals("ol") ? number++ + ". " : "• ";
            // The item's body carries its own marker as an ancestor, so its blocks are indented by
            // the marker's width.
            var nested = new ArrayList<>(ancestors);
            nested.add(marker);
            var body = new ArrayList<BlockContent>();
            blocks(item.children(), indent, nested, body);
            trim(body);
            var first = 0;
            while (first < body.size() && body.get(first).empty()) first++;
            // If the first visible block is a plain block at this list's indent, the marker is
            // moved onto it and its ancestors revert to the outer list, since the marker itself
            // supplies the offset. Otherwise, for example a nested list, quote, code block or
            // empty item, a marker-only block is inserted in front.
            if (first >= body.size() || !body.get(first).marker().isEmpty()
                    || body.get(first).indent() != indent
                    || !body.get(first).ancestors().equals(nested))
                body.addFirst(new BlockContent(Component.empty(), indent,
                    ancestors, marker));
            else body.set(first, new BlockContent(body.get(first).text(), indent,
                ancestors, marker));
            result.addAll(body);
        }
    }

    private static net.minecraft.network.chat.MutableComponent inline(
        MarkdownDocument.Node node, Style inherited
    ) {
        // Styles accumulate down the tree, so bold inside italic ends up both bold and italic.
        var style = switch (node.tag()) {
            case "strong", "b" -> inherited.withBold(true);
            case "em", "i" -> inherited.withItalic(true);
            case "del", "s", "strike" -> inherited.withStrikethrough(true);
            case "u", "ins" -> inherited.withUnderlined(true);
            case "code", "kbd", "samp" -> codeStyle(inherited);
            case "a" -> inherited.withUnderlined(true);
            default -> inherited;
        };
        // Runs of whitespace, including newlines, collapse to one space.
        if (node.tag().equals("#text")) return Component.literal(node.text().replaceAll("\\s+", " "))
            .withStyle(style);
        // Inline code takes the node's whole plain text, so any markup nested inside it is
        // flattened.
        if (node.tag().equals("code")) return Component.literal(node.plainText()).withStyle(style);
        if (node.tag().equals("br")) return Component.literal("\n").withStyle(style);
        // Images show as bracketed alt text, or "Image" when alt is blank.
        if (node.tag().equals("img"))
            return Component.literal("[" + (node.attribute("alt").isBlank() ? "Image"
                : node.attribute("alt")) + "]").withStyle(style);
        // Checkboxes render as [x] if a checked attribute is present at all, regardless of its
        // value.
        if (node.tag().equals("input"))
            return Component.literal(node.attributes().containsKey("checked") ? "[x]" : "[ ]")
                .withStyle(style);
        var result = Component.empty();
        node.children().forEach(child -> result.append(inline(child, style)));
        return result;
    }

    /**
     * plainCopy copies the contents without siblings, so the style is reapplied and siblings are
     * copied recursively.
     */
    private static MutableComponent copy(Component component) {
        var result = component.plainCopy().setStyle(component.getStyle());
        component.getSiblings().forEach(child -> result.append(copy(child)));
        return result;
    }

    /**
     * Switches to the default-namespace "uniform" font and keeps the other style flags.
     */
    private static Style codeStyle(Style inherited) {
        return inherited.withFont(ResourceLocation.withDefaultNamespace("uniform"));
    }

    private static void flush(List<MarkdownDocument.Node> inline, int indent,
                              List<String> ancestors, List<BlockContent> result) {
        if (inline.isEmpty()) return;
        var component = Component.empty();
        inline.forEach(node -> component.append(inline(node, Style.EMPTY)));
        add(result, component, indent, ancestors);
        inline.clear();
    }

    /**
     * Whitespace-only content, such as text between block tags, is dropped rather than producing
     * an empty block.
     */
    private static void add(List<BlockContent> result, Component component, int indent,
                            List<String> ancestors) {
        if (!component.getString().isBlank())
            result.add(new BlockContent(component, indent, ancestors, ""));
    }

    private static void trim(List<BlockContent> blocks) {
        while (!blocks.isEmpty() && blocks.getLast().empty()) blocks.removeLast();
    }

    /**
     * A spacer is added only after a non-spacer block, so the result never starts with a spacer or
     * holds two in a row; spacers have indent 0 and no ancestors.
     */
    private static void gap(List<BlockContent> result) {
        if (!result.isEmpty() && !result.getLast().empty())
            result.add(new BlockContent(Component.empty(), 0, List.of(), ""));
    }
}
