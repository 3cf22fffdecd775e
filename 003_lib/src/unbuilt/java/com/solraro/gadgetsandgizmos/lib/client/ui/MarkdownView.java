/*
 * Lays out a parsed markup document tree as a flat list of positioned draw records (text lines,
 * filled boxes, pictures and collapse toggles), then paints them inside a clipped region that
 * scrolls both ways. Layout is rebuilt lazily inside render whenever the width or style changes,
 * or when layoutWidth has been reset to -1 by a new document, a toggled details block or the
 * images callback. The layout pass walks nodes recursively and advances a shared y cursor,
 * recording anchor offsets as it goes. Render, click, linkAt and jump all read the resulting draws
 * and anchors in content coordinates, shifted by the horizontal and vertical scroll.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.documentation.MarkdownDocument;
import com.solraro.gadgetsandgizmos.lib.documentation.RemoteResources;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

final class MarkdownView implements AutoCloseable {
    private final ListScrollState scroll = new ListScrollState();
    /**
     * Membership decides whether blocks lays out a details body; collapseDetails seeds it and
     * click flips entries.
     */
    private final Set<MarkdownDocument.Node> collapsed = new HashSet<>();
    /**
     * Maps element ids to the y offset reached when layout met them; it is cleared and refilled on
     * every relayout.
     */
    private final Map<String, Integer> anchors = new HashMap<>();
    /**
     * Kept in paint order, so later entries cover earlier ones; this is why pre and table insert
     * their backgrounds at a saved index.
     */
    private final List<Draw> draws = new ArrayList<>();
    private final Function<String, URI> asset;
    private final Function<URI, CompletableFuture<byte[]>> loadAsset;
    private DocumentationImages images;
    private MarkdownDocument document = new MarkdownDocument(List.of());
    private Font font;
    private HelpModalStyle style;
    /**
     * A layoutWidth of -1 can never equal a real bounds width, so it forces the next render to
     * relay out. y is the layout cursor and means nothing outside a layout pass.
     */
    private int layoutWidth = -1, contentWidth, contentHeight, horizontal, y;
    /**
     * Set by a click in the vertical scrollbar column and cleared by release; drag does nothing
     * while it is false.
     */
    private boolean dragging;

    MarkdownView(Function<String, URI> asset) {
        // The default loader passes 8 << 20 (8,388,608) as fetch's second argument and keeps only
        // the downloaded bytes.
        this(asset, uri -> RemoteResources.shared().fetch(uri, 8 << 20).thenApply(RemoteResources.Download::bytes));
    }

    MarkdownView(Function<String, URI> asset, Function<URI, CompletableFuture<byte[]>> loadAsset) {
        this.asset = asset;
        this.loadAsset = loadAsset;
        images = new DocumentationImages(() -> layoutWidth = -1, loadAsset);
    }

    /**
     * Resets collapse state, swaps in a fresh images instance and returns to the top, so nothing
     * from the previous document's layout survives.
     */
    void document(MarkdownDocument document) {
        this.document = document;
        collapsed.clear();
        collapseDetails(document.nodes());
        images.close();
        images = new DocumentationImages(() -> layoutWidth = -1, loadAsset);
        layoutWidth = -1;
        horizontal = 0;
        scroll.scrollToFraction(0.0);
    }

    /**
     * Every details element without an open attribute starts collapsed, including details nested
     * inside other collapsed ones.
     */
    private void collapseDetails(List<MarkdownDocument.Node> nodes) {
        for (MarkdownDocument.Node node : nodes) {
            if (node.tag().equals("details") && !node.attributes().containsKey("open")) collapsed.add(node);
            collapseDetails(node.children());
        }
    }

    void render(GuiGraphics graphics, Font font, HelpModalFrame.Rect bounds, HelpModalStyle style, int mouseX, int mouseY) {
        // On the first call style is null and layoutWidth is -1, so this branch always runs once
        // before anything is drawn.
        if (layoutWidth != bounds.width() || !style.equals(this.style)) {
            this.font = font;
            this.style = style;
            layoutWidth = bounds.width();
            // Leaves room for the 7 px scrollbar strip plus margin; a bounds width of 200 gives
            // 186.
            contentWidth = Math.max(1, layoutWidth - 14);
            draws.clear();
            anchors.clear();
            y = 0;
            blocks(document.nodes(), 0, contentWidth);
            contentHeight = y + 8;
        }
        scroll.configure(contentHeight, 1, bounds.height() - 8);
        // Horizontal scroll is normally pinned to 0, since contentWidth is width - 14. Only a wide
        // table raises contentWidth enough to allow it: contentWidth 300 in width 200 allows up to
        // 110.
        horizontal = Math.clamp(horizontal, 0, Math.max(0, contentWidth - bounds.width() + 10));
        // The clip stops 7 px short of the right and bottom edges, leaving those strips for the
        // scrollbars.
        try (GuiPoseScissor clip = GuiPoseScissor.push(graphics, bounds.x(), bounds.y(), bounds.right() - 7, bounds.bottom() - 7)) {
            graphics.pose().pushPose();
            graphics.pose().translate(bounds.x() - horizontal, bounds.y() - scroll.offset(), 0);
            for (Draw draw : draws) {
                // Skips draws entirely outside the visible vertical window, comparing content
                // coordinates with the scroll offset.
                if (draw.bottom() < scroll.offset() || draw.top() > scroll.offset() + bounds.height()) continue;
                if (draw instanceof Text text) {
                    graphics.pose().pushPose();
                    graphics.pose().translate(text.x(), text.y(), 0);
                    // Translating before scaling keeps x and y in unscaled content pixels, so only
                    // the glyphs grow for headings.
                    graphics.pose().scale(text.scale(), text.scale(), 1);
                    graphics.drawString(font, text.text(), 0, 0, style.text(), false);
                    graphics.pose().popPose();
                } else if (draw instanceof Box box) {
                    graphics.fill(box.x(), box.y(), box.x() + box.width(), box.bottom(), box.color());
                } else if (draw instanceof Picture picture) {
                    DocumentationImages.Image image = picture.image();
                    if (image.texture() != null) {
                        graphics.blit(image.texture(), picture.x(), picture.y(), picture.width(), picture.height(),
                                0.0F, 0.0F, image.width(), image.height(), image.width(), image.height());
                    } else {
                        graphics.fill(picture.x(), picture.y(), picture.x() + picture.width(), picture.bottom(), style.panel());
                        // With no alt text, the placeholder reports failure or loading; any alt
                        // text is shown instead of either.
                        String label = picture.alt().isBlank() ? image.failed() ? "Image unavailable" : "Loading image..." : picture.alt();
                        graphics.drawWordWrap(font, Component.literal(label), picture.x() + 5, picture.y() + 5, Math.max(1, picture.width() - 10), style.muted());
                    }
                }
            }
            graphics.pose().popPose();
        }
        HelpModalFrame.scrollbar(graphics, bounds, scroll, style);
        if (contentWidth > bounds.width() - 10) {
            int max = Math.max(1, contentWidth - bounds.width() + 10);
            // The thumb is proportional with a minimum of 20 px. For width 200 and contentWidth
            // 400, thumb = 100 and max = 210, so horizontal 105 puts the thumb 50 px in.
            int thumb = Math.max(20, bounds.width() * bounds.width() / contentWidth);
            int x = bounds.x() + (bounds.width() - thumb) * horizontal / max;
            graphics.fill(bounds.x(), bounds.bottom() - 4, bounds.right(), bounds.bottom() - 1, style.panel());
            graphics.fill(x, bounds.bottom() - 4, x + thumb, bounds.bottom() - 1, style.accent());
        }
        if (bounds.contains(mouseX, mouseY)) {
            // Converts the mouse to content coordinates so it matches the positions stored in
            // draws.
            Style hovered = linkAt(mouseX - bounds.x() + horizontal, mouseY - bounds.y() + scroll.offset());
            if (hovered != null && hovered.getClickEvent() != null)
                graphics.renderTooltip(font, Component.literal(hovered.getClickEvent().getValue()), mouseX, mouseY);
        }
    }

    /**
     * Consecutive inline nodes are gathered into one paragraph, which is flushed when a block node
     * arrives or at the end. Inline nodes skip the id check, so only block elements become
     * anchors.
     */
    private void blocks(List<MarkdownDocument.Node> nodes, int x, int width) {
        ArrayList<MarkdownDocument.Node> inline = new ArrayList<>();
        for (MarkdownDocument.Node node : nodes) {
            if (Set.of("#text", "a", "strong", "b", "em", "i", "del", "s", "strike", "code", "kbd", "samp", "input", "span", "sup", "sub", "u", "ins").contains(node.tag())) {
                inline.add(node);
                continue;
            }
            if (!inline.isEmpty()) {
                paragraph(inline, x, width, Style.EMPTY, 1);
                inline.clear();
            }
            // The anchor is taken before the block's own top spacing, so a heading's anchor sits 7
            // px above its text.
            if (!node.attribute("id").isEmpty()) anchors.put(node.attribute("id"), y);
            switch (node.tag()) {
                case "#text" -> { if (!node.text().isBlank()) paragraph(List.of(node), x, width, Style.EMPTY, 1); }
                case "p" -> { paragraph(node.children(), x, width, Style.EMPTY, 1); y += 6; }
                case "h1", "h2", "h3", "h4", "h5", "h6" -> {
                    y += 7;
                    float scale = switch (node.tag()) { case "h1" -> 1.6F; case "h2" -> 1.35F; case "h3" -> 1.15F; default -> 1.0F; };
                    paragraph(node.children(), x, width, Style.EMPTY.withBold(true).withColor(style.accent()), scale);
                    y += 8;
                }
                case "ul", "ol" -> list(node, x, width);
                // Children are laid out first, so the 2 px bar can span their height, with a
                // minimum of 10.
                case "blockquote" -> { int top = y; blocks(node.children(), x + 12, Math.max(1, width - 12)); draws.add(new Box(x + 2, top, 2, Math.max(10, y - top), style.border())); y += 6; }
                // The panel is inserted at idx so it paints beneath the code lines. One trailing
                // newline is dropped, and the -1 split limit keeps empty lines as rows.
                case "pre" -> { int top = y, idx = draws.size(); y += 6; String code = node.plainText().replaceFirst("\\n$", ""); for (String line : code.split("\n", -1)) text(Component.literal(line).withStyle(Style.EMPTY.withFont(ResourceLocation.withDefaultNamespace("uniform"))), x + 6, Math.max(1, width - 12), 1); y += 6; draws.add(idx, new Box(x, top, width, y - top, style.panel())); y += 8; }
                case "hr" -> { y += 5; draws.add(new Box(x, y, width, 1, style.border())); y += 10; }
                case "table" -> table(node, x, width);
                case "details" -> {
                    // The first summary child supplies the label, and the +/- prefix shows the
                    // collapsed state.
                    MarkdownDocument.Node summary = node.children().stream().filter(child -> child.tag().equals("summary")).findFirst().orElse(null); int top = y;
                    String label = (collapsed.contains(node) ? "+ " : "- ") + (summary == null ? "Details" : summary.plainText());
                    text(Component.literal(label).withStyle(Style.EMPTY.withBold(true).withColor(style.accent())), x + 5, Math.max(1, width - 10), 1);
                    // The Toggle covers the label plus 4 px and is what click hit-tests. The body
                    // excludes the summary and is laid out only when expanded.
                    draws.add(new Toggle(node, x, top, width, y - top + 4)); y += 5; if (!collapsed.contains(node)) blocks(node.children().stream().filter(child -> !child.tag().equals("summary")).toList(), x + 6, Math.max(1, width - 6)); y += 5;
                }
                case "img" -> image(node, x, width);
                case "br" -> y += font.lineHeight + 2;
                case "script", "style" -> {}
                // Any other tag is transparent: its children are laid out as blocks at the same x
                // and width.
                default -> blocks(node.children(), x, width);
            }
        }
        if (!inline.isEmpty()) paragraph(inline, x, width, Style.EMPTY, 1);
    }

    private void list(MarkdownDocument.Node node, int x, int width) {
        int idx = 1;
        // A missing or non-numeric start attribute leaves numbering at 1.
        try { if (!node.attribute("start").isEmpty()) idx = Integer.parseInt(node.attribute("start")); } catch (NumberFormatException ignored) {}
        for (MarkdownDocument.Node item : node.children()) if (item.tag().equals("li")) {
            if (!item.attribute("id").isEmpty()) anchors.put(item.attribute("id"), y);
            String bullet = node.tag().equals("ol") ? idx++ + "." : "-";
            // The indent grows with the marker, so "10." still clears the text, but it never drops
            // below 14.
            int indent = Math.max(14, font.width(bullet) + 6);
            draws.add(new Text(FormattedCharSequence.forward(bullet, Style.EMPTY.withColor(style.muted())), x, y, 1, font.lineHeight + 2));
            blocks(item.children(), x + indent, Math.max(1, width - indent)); y += 3;
        }
        y += 4;
    }

    /**
     * Inline nodes are merged into one component. A top-level img flushes the text gathered so
     * far, is placed as a block picture, and later text starts a new component.
     */
    private void paragraph(List<MarkdownDocument.Node> nodes, int x, int width, Style base, float scale) {
        MutableComponent text = Component.empty();
        for (MarkdownDocument.Node node : nodes) {
            if (node.tag().equals("img")) {
                if (!text.getString().isBlank()) { text(text, x, width, scale); text = Component.empty(); }
                image(node, x, width);
            } else text.append(inline(node, base));
        }
        if (!text.getString().isBlank()) text(text, x, width, scale);
    }

    /**
     * Styles accumulate down the tree, so strong inside a gets both bold and the link's click
     * event.
     */
    private MutableComponent inline(MarkdownDocument.Node node, Style inherited) {
        Style next = switch (node.tag()) {
            case "strong", "b" -> inherited.withBold(true);
            case "em", "i" -> inherited.withItalic(true);
            case "del", "s", "strike" -> inherited.withStrikethrough(true);
            case "u", "ins" -> inherited.withUnderlined(true);
            case "code", "kbd", "samp" -> inherited.withFont(ResourceLocation.withDefaultNamespace("uniform")).withColor(style.accent());
            case "a" -> inherited.withColor(style.accent()).withUnderlined(true)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, node.attribute("href")));
            default -> inherited;
        };
        // Runs of whitespace, including newlines, collapse to single spaces, as in rendered
        // markup.
        if (node.tag().equals("#text")) return Component.literal(node.text().replaceAll("\\s+", " ")).withStyle(next);
        if (node.tag().equals("br")) return Component.literal("\n").withStyle(next);
        // An img nested inside another inline element cannot become a picture here, so it falls
        // back to its alt text in brackets.
        if (node.tag().equals("img")) return Component.literal("[" + node.attribute("alt") + "]").withStyle(next);
        if (node.tag().equals("input")) return Component.literal(node.attributes().containsKey("checked") ? "[x] " : "[ ] ").withStyle(next);
        MutableComponent result = Component.empty();
        for (MarkdownDocument.Node child : node.children()) result.append(inline(child, next));
        return result;
    }

    private void text(Component component, int x, int width, float scale) {
        // Wrapping width is divided by scale so lines fit once scaled. With width 186 and scale
        // 1.6 it wraps at 116, and each line advances ceil(11 * 1.6) = 18 when lineHeight is 9.
        List<FormattedCharSequence> lines = font.split(component, Math.max(1, (int) (width / scale)));
        // An empty split result still advances one line, so explicit blank content keeps its
        // space.
        if (lines.isEmpty()) { y = (int) (y + Math.ceil((font.lineHeight + 2) * scale)); return; }
        for (FormattedCharSequence line : lines) {
            int height = (int) Math.ceil((font.lineHeight + 2) * scale);
            draws.add(new Text(line, x, y, scale, height));
            y += height;
        }
    }

    private void image(MarkdownDocument.Node node, int x, int width) {
        DocumentationImages.Image image;
        try {
            // A src the asset function rejects with IllegalArgumentException yields the FAILED
            // image instead of breaking layout.
            image = images.get(asset.apply(node.attribute("src")));
        } catch (IllegalArgumentException ex) {
            image = DocumentationImages.Image.FAILED;
        }
        int w = Math.max(1, Math.min(width, image.width()));
        // Width is capped at the available width and height follows the aspect ratio, with a
        // minimum of 16: a 400x200 image in width 186 becomes 186x93.
        int h = Math.max(16, w * image.height() / Math.max(1, image.width()));
        draws.add(new Picture(image, node.attribute("alt"), x, y, w, h));
        y += h + 8;
    }

    private void table(MarkdownDocument.Node node, int x, int width) {
        ArrayList<MarkdownDocument.Node> rows = new ArrayList<>();
        tableRows(node, rows);
        // Column count is the largest number of td/th cells in any row; a table with no cells
        // draws nothing.
        int columns = rows.stream().mapToInt(r -> (int) r.children().stream().filter(c -> c.tag().equals("td") || c.tag().equals("th")).count()).max().orElse(0);
        if (columns == 0) return;
        // Columns are at least 64 px wide, which can exceed the available width. Four columns in
        // 186 px become 256 px, widening contentWidth and enabling horizontal scroll.
        int colWidth = Math.max(64, width / columns);
        contentWidth = Math.max(contentWidth, x + colWidth * columns);
        for (MarkdownDocument.Node row : rows) {
            // Each row is at least lineHeight + 10 tall. y is reset to top + 5 for every cell so
            // cells sit side by side, and bottom tracks the tallest one.
            int top = y, bottom = top + font.lineHeight + 10, idx = 0, insert = draws.size();
            for (MarkdownDocument.Node cell : row.children()) if (cell.tag().equals("td") || cell.tag().equals("th")) {
                y = top + 5;
                paragraph(cell.children(), x + idx * colWidth + 5, colWidth - 10, Style.EMPTY.withBold(cell.tag().equals("th")), 1);
                bottom = Math.max(bottom, y + 5);
                idx++;
            }
            // The row background is inserted beneath the cell text. Rows containing any th use the
            // border color as a header fill.
            draws.add(insert, new Box(x, top, colWidth * columns, bottom - top, row.children().stream().anyMatch(c -> c.tag().equals("th")) ? style.border() : style.panel()));
            // Uses columns + 1 lines so both outer edges get a border.
            for (int col = 0; col <= columns; col++) draws.add(new Box(x + col * colWidth, top, 1, bottom - top, style.border()));
            draws.add(new Box(x, bottom, colWidth * columns, 1, style.border()));
            y = bottom + 1;
        }
        y += 8;
    }

    /**
     * Collects tr elements at any depth, such as inside thead or tbody, but does not descend into
     * a tr, so nested tables do not add rows.
     */
    private static void tableRows(MarkdownDocument.Node node, List<MarkdownDocument.Node> rows) {
        if (node.tag().equals("tr")) rows.add(node);
        else for (MarkdownDocument.Node child : node.children()) tableRows(child, rows);
    }

    /**
     * Click handling runs in priority order: vertical scrollbar, horizontal bar strip, details
     * toggles, then links.
     */
    void click(HelpModalFrame.Rect bounds, double mouseX, double mouseY, Consumer<String> link) {
        if (!bounds.contains(mouseX, mouseY)) return;
        if (mouseX >= bounds.right() - 7) { dragging = true; drag(bounds, mouseY); return; }
        if (mouseY >= bounds.bottom() - 7 && contentWidth > bounds.width()) {
            // Jumps straight to the clicked fraction: clicking halfway along, with contentWidth
            // 400 and width 200, sets horizontal to 105.
            horizontal = (int) Math.round((mouseX - bounds.x()) / bounds.width() * Math.max(0, contentWidth - bounds.width() + 10));
            return;
        }
        double x = mouseX - bounds.x() + horizontal;
        double y = mouseY - bounds.y() + scroll.offset();
        for (Draw draw : draws) if (draw instanceof Toggle toggle && x >= toggle.x() && x < toggle.x() + toggle.width() && y >= toggle.y() && y < toggle.bottom()) {
            // Flips the collapse state and invalidates layout so the next render rebuilds the
            // draws.
            if (!collapsed.remove(toggle.node())) collapsed.add(toggle.node()); layoutWidth = -1; return;
        }
        Style style = linkAt(x, y);
        if (style != null && style.getClickEvent() != null) link.accept(style.getClickEvent().getValue());
    }

    private Style linkAt(double x, double y) {
        if (font == null) return null;
        // Returns the style of the first Text whose drawn box holds the point, converting x back
        // to unscaled font units; callers still check for a click event.
        for (Draw draw : draws) if (draw instanceof Text text && x >= text.x() && x < text.x() + font.width(text.text()) * text.scale() && y >= text.y() && y < text.bottom())
            return font.getSplitter().componentStyleAtWidth(text.text(), (int) ((x - text.x()) / text.scale()));
        return null;
    }

    void drag(HelpModalFrame.Rect bounds, double mouseY) {
        // Leaves an 8 px margin at each end: with height 216 the divisor is 200, and mouseY at
        // bounds.y() + 108 gives 0.5.
        if (dragging) scroll.scrollToFraction((mouseY - bounds.y() - 8.0) / Math.max(1, bounds.height() - 16));
    }

    void release() { dragging = false; }

    void scroll(double amount, boolean horizontal) {
        // Each unit scrolls 32 px. The clamp uses layoutWidth, which equals the bounds width after
        // any render.
        if (horizontal) this.horizontal = Math.clamp(this.horizontal - (int) Math.round(amount * 32), 0, Math.max(0, contentWidth - layoutWidth + 10));
        else scroll.scrollBy((int) Math.round(-amount * 32));
    }

    void jump(String anchor) {
        // Escaping '+' first keeps it literal, since URLDecoder would otherwise turn it into a
        // space.
        String decoded = URLDecoder.decode(anchor.replace("+", "%2B"), StandardCharsets.UTF_8);
        Integer target = anchors.get(decoded);
        // Falls back to the "user-content-" prefixed id when the plain id is not found.
        if (target == null) target = anchors.get("user-content-" + decoded);
        // scrollBy takes a delta, so the current offset is subtracted to land on the anchor.
        if (target != null) scroll.scrollBy(target - scroll.offset());
    }

    void end(boolean end) { scroll.scrollToFraction(end ? 1 : 0); }

    @Override
    public void close() { images.close(); }

    /**
     * The top and bottom bounds are all render needs to cull a draw vertically.
     */
    private sealed interface Draw permits Text, Box, Picture, Toggle {
        int top();
        int bottom();
    }

    private record Text(FormattedCharSequence text, int x, int y, float scale, int height) implements Draw {
        @Override
        public int top() { return y; }

        @Override
        public int bottom() { return y + height; }
    }

    private record Box(int x, int y, int width, int height, int color) implements Draw {
        @Override
        public int top() { return y; }

        @Override
        public int bottom() { return y + height; }
    }

    private record Picture(DocumentationImages.Image image, String alt, int x, int y, int width, int height) implements Draw {
        @Override
        public int top() { return y; }

        @Override
        public int bottom() { return y + height; }
    }

    /**
     * Stores the details node so a click inside this area can flip that node's collapse state.
     */
    private record Toggle(MarkdownDocument.Node node, int x, int y, int width, int height) implements Draw {
        @Override
        public int top() { return y; }

        @Override
        public int bottom() { return y + height; }
    }
}
