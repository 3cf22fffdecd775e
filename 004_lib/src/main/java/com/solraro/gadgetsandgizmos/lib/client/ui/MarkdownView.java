/*
 * Turns a parsed markdown/HTML node tree into a flat list of positioned draw records and paints
 * them in a clipped pane that scrolls both ways. document() swaps in a new tree and resets state.
 * render() rebuilds the layout whenever the width or style changes or layoutWidth has been set to
 * -1; the rebuild runs through blocks, list, table, paragraph, inline, text and image, which share
 * the y cursor and append to draws. That single draws list then drives painting, link hit-testing,
 * details toggles and text selection, and anchors is filled during the same pass. Mouse input is
 * expected as click, then any drags, then release.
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

/**
 * Owns a DocumentationImages instance, so close() must be called when the view is discarded;
 * document() replaces that instance the same way.
 */
final class MarkdownView implements AutoCloseable {
    private final ListScrollState scroll = new ListScrollState();
    /**
     * details nodes currently folded; seeded on document load with every details lacking an "open"
     * attribute and flipped by clicks on a Toggle.
     */
    private final Set<MarkdownDocument.Node> collapsed = new HashSet<>();
    /**
     * Maps element ids to the layout y where the element started; cleared and refilled on every
     * relayout, so jump() only works after a render.
     */
    private final Map<String, Integer> anchors = new HashMap<>();
    /**
     * Order matters: selection bounds are indices into this list, and backgrounds are inserted
     * ahead of their content so they paint underneath.
     */
    private final List<Draw> draws = new ArrayList<>();
    private final Function<String, URI> asset;
    private final Function<URI, CompletableFuture<byte[]>> loadAsset;
    private DocumentationImages images;
    private MarkdownDocument document = new MarkdownDocument(List.of());
    private Font font;
    private HelpModalStyle style;
    /**
     * -1 marks the layout as stale; any width or style change, an image callback or a details
     * toggle forces blocks() to run again.
     */
    private int layoutWidth = -1;
    /**
     * Starts as the pane width minus 14 but tables may widen it, which is what enables horizontal
     * scrolling.
     */
    private int contentWidth;
    private int contentHeight;
    private int horizontal;

    /**
     * Layout cursor in content pixels, advanced by every block; only meaningful while blocks() is
     * running.
     */
    private int y;
    private boolean dragging;

    private boolean selectable;
    void selectable() { selectable = true; }
    private boolean selecting;
    /**
     * selectionStart and selectionEnd are draw indices (-1 means no selection), and either may be
     * the larger.
     */
    private int selectionStart = -1;
    private int selectionEnd = -1;
    /**
     * x of the press that began a selection; drag() only receives a y, so it reuses this x.
     */
    private double selectionX;

    MarkdownView(Function<String, URI> asset) {
        // Default loader fetches through the shared RemoteResources instance and keeps only the
        // downloaded bytes.
        this(asset, uri -> RemoteResources.shared().fetch(uri, 8 * 1024 * 1024).thenApply(RemoteResources.Download::bytes));
    }

    MarkdownView(Function<String, URI> asset, Function<URI, CompletableFuture<byte[]>> loadAsset) {
        this.asset = asset;
        this.loadAsset = loadAsset;
        // The callback marks the layout stale, so the next render reflows around, for example, an
        // image whose size has just become known.
        this.images = new DocumentationImages(() -> layoutWidth = -1, loadAsset);
    }

    /**
     * The old image set is closed and a fresh one built so nothing from the previous document is
     * reused; scroll position and horizontal offset restart at the top left.
     */
    void document(MarkdownDocument document) {
        this.document = document;
        collapsed.clear();
        collapseDetails(document.nodes());
        images.close();
        images = new DocumentationImages(() -> layoutWidth = -1, loadAsset);
        layoutWidth = -1;
        horizontal = 0;
        scroll.scrollToFraction(0);
    }

    /**
     * Recurses into every node, so nested details blocks start collapsed too unless marked open.
     */
    private void collapseDetails(List<MarkdownDocument.Node> nodes) {
        for (MarkdownDocument.Node node : nodes) {
            if (node.tag().equals("details") && !node.attributes().containsKey("open")) {
                collapsed.add(node);
            }
            collapseDetails(node.children());
        }
    }

    void render(GuiGraphics graphics, Font font, HelpModalFrame.Rect bounds, HelpModalStyle style, int mouseX, int mouseY) {
        // style is null before the first call, so equals() is false and the first render always
        // lays out.
        if (layoutWidth != bounds.width() || !style.equals(this.style)) {
            this.font = font;
            this.style = style;
            layoutWidth = bounds.width();
            // 14 px is held back for the scrollbars; a 200 px pane gives contentWidth 186.
            contentWidth = Math.max(1, layoutWidth - 14);
            draws.clear();
            selectionStart = -1;
            selectionEnd = -1;
            anchors.clear();
            y = 0;
            blocks(document.nodes(), 0, contentWidth);
            // 8 px of bottom padding after the last block.
            contentHeight = y + 8;
        }
        scroll.configure(contentHeight, 1, bounds.height() - 8);
        // Clamps because the pane may have grown; with contentWidth 400 and width 200 the offset
        // may range 0..210.
        horizontal = Math.clamp(horizontal, 0, Math.max(0, contentWidth - bounds.width() + 10));

        // The clip stops 7 px short of the right and bottom edges so content never covers the
        // scrollbar strips.
        try (GuiPoseScissor clip = GuiPoseScissor.push(graphics, bounds.x(), bounds.y(), bounds.right() - 7, bounds.bottom() - 7)) {
            graphics.pose().pushPose();
            graphics.pose().translate(bounds.x() - horizontal, bounds.y() - scroll.offset(), 0);
            for (int idx = 0; idx < draws.size(); idx++) {
                Draw draw = draws.get(idx);
                // Skips draws entirely above or below the visible window.
                if (draw.bottom() < scroll.offset() || draw.top() > scroll.offset() + bounds.height()) {
                    continue;
                }

                if (draw instanceof Text text) {
                    // Selected lines get a background; the range is inclusive and works whichever
                    // end is larger.
                    if (selectionStart >= 0 && idx >= Math.min(selectionStart, selectionEnd) && idx <= Math.max(selectionStart, selectionEnd)) {
                        // At least 1 px wide so a selected empty line still shows.
                        graphics.fill(text.x(), text.y(), text.x() + Math.max(1, (int) Math.ceil(font.width(text.text()) * text.scale())), text.bottom(), style.border());
                    }
                    graphics.pose().pushPose();
                    graphics.pose().translate(text.x(), text.y(), 0);
                    graphics.pose().scale(text.scale(), text.scale(), 1);
                    graphics.drawString(font, text.text(), 0, 0, style.text(), false);
                    graphics.pose().popPose();
                } else if (draw instanceof Box box) {
                    graphics.fill(box.x(), box.y(), box.x() + box.width(), box.bottom(), box.color());
                } else if (draw instanceof Picture picture) {
                    DocumentationImages.Image image = picture.image();
                    // A null texture means the image is still loading or failed; a panel with a
                    // label stands in, preferring the alt text.
                    if (image.texture() != null) {
                        graphics.blit(image.texture(), picture.x(), picture.y(), picture.width(), picture.height(), 0, 0, image.width(), image.height(), image.width(), image.height());
                    } else {
                        graphics.fill(picture.x(), picture.y(), picture.x() + picture.width(), picture.bottom(), style.panel());
                        String label = picture.alt().isBlank() ? image.failed() ? "Image unavailable" : "Loading image..." : picture.alt();
                        graphics.drawWordWrap(font, Component.literal(label), picture.x() + 5, picture.y() + 5, Math.max(1, picture.width() - 10), style.muted());
                    }
                }
            }
            graphics.pose().popPose();
        }
        HelpModalFrame.scrollbar(graphics, bounds, scroll, style);
        // With width 200 and contentWidth 400: max = 210, thumb = max(20, 40000 / 400) = 100, and
        // at horizontal 105 the thumb starts 100 * 105 / 210 = 50 px in.
        if (contentWidth > bounds.width() - 10) {
            int max = Math.max(1, contentWidth - bounds.width() + 10);
            int thumb = Math.max(20, bounds.width() * bounds.width() / contentWidth);
            int x = bounds.x() + (bounds.width() - thumb) * horizontal / max;
            graphics.fill(bounds.x(), bounds.bottom() - 4, bounds.right(), bounds.bottom() - 1, style.panel());
            graphics.fill(x, bounds.bottom() - 4, x + thumb, bounds.bottom() - 1, style.accent());
        }
        if (bounds.contains(mouseX, mouseY)) {
            // Mouse position converted to content coordinates by adding both scroll offsets.
            Style hovered = linkAt(mouseX - bounds.x() + horizontal, mouseY - bounds.y() + scroll.offset());
            if (hovered != null && hovered.getClickEvent() != null) {
                graphics.renderTooltip(font, Component.literal(hovered.getClickEvent().getValue()), mouseX, mouseY);
            }
        }
    }

    /**
     * Consecutive inline nodes are buffered into one run so mixed formatting wraps as a single
     * paragraph; any block node flushes the run first.
     */
    private void blocks(List<MarkdownDocument.Node> nodes, int x, int width) {
        ArrayList<MarkdownDocument.Node> inline = new ArrayList<>();
        for (MarkdownDocument.Node node : nodes) {
            if (Set.of(
                "#text", "a", "strong", "b", "em", "i", "del", "s", "strike", "code", "kbd", "samp", "input",
                "span", "sup", "sub", "u", "ins"
            ).contains(node.tag())) {
                inline.add(node);
                continue;
            }
            if (!inline.isEmpty()) {
                paragraph(inline, x, width, Style.EMPTY, 1);
                inline.clear();
            }
            // The anchor records y before the block adds its own top spacing.
            if (!node.attribute("id").isEmpty()) {
                anchors.put(node.attribute("id"), y);
            }

            switch (node.tag()) {
                case "#text" -> {
                    if (!node.text().isBlank()) {
                        paragraph(List.of(node), x, width, Style.EMPTY, 1);
                    }
                }
                case "p" -> {
                    paragraph(node.children(), x, width, Style.EMPTY, 1);
                    y += 6;
                }
                case "h1", "h2", "h3", "h4", "h5", "h6" -> {
                    // Headings get 7 px above and 8 below, drawn bold in the accent colour at a
                    // per-level scale.
                    y += 7;
                    float scale = switch (node.tag()) {
                        case "h1" -> 1.6f;
                        case "h2" -> 1.35f;
                        case "h3" -> 1.15f;
                        default -> 1f;
                    };
                    paragraph(node.children(), x, width, Style.EMPTY.withBold(true).withColor(style.accent()), scale);
                    y += 8;
                }
                case "ul", "ol" -> list(node, x, width);
                case "blockquote" -> {
                    // The quote bar is added after the children because its height is only known
                    // then; it is at least 10 px tall.
                    int top = y;
                    blocks(node.children(), x + 12, Math.max(1, width - 12));
                    draws.add(new Box(x + 2, top, 2, Math.max(10, y - top), style.border()));
                    y += 6;
                }
                case "pre" -> {
                    int top = y;
                    // The background box is inserted at this saved index, ahead of the code lines,
                    // so it paints beneath them.
                    int idx = draws.size();
                    y += 6;
                    // Only one trailing newline is dropped so there is no empty last line; the -1
                    // split limit keeps other blank lines.
                    String code = node.plainText().replaceFirst("\\n$", "");
                    for (String line : code.split("\n", -1)) {
                        text(Component.literal(line).withStyle(Style.EMPTY.withFont(ResourceLocation.withDefaultNamespace("uniform"))), x + 6, Math.max(1, width - 12), 1);
                    }
                    y += 6;
                    draws.add(idx, new Box(x, top, width, y - top, style.panel()));
                    y += 8;
                }
                case "hr" -> {
                    y += 5;
                    draws.add(new Box(x, y, width, 1, style.border()));
                    y += 10;
                }
                case "table" -> table(node, x, width);
                case "details" -> {
                    // The Toggle hit area spans the summary line plus 4 px; children other than
                    // the summary are laid out only when not collapsed.
                    MarkdownDocument.Node summary = node.children().stream().filter(child -> child.tag().equals("summary")).findFirst().orElse(null);
                    int top = y;
                    String label = (collapsed.contains(node) ? "+ " : "- ") + (summary == null ? "Details" : summary.plainText());
                    text(Component.literal(label).withStyle(Style.EMPTY.withBold(true).withColor(style.accent())), x + 5, Math.max(1, width - 10), 1);
                    draws.add(new Toggle(node, x, top, width, y - top + 4));
                    y += 5;
                    if (!collapsed.contains(node)) {
                        blocks(node.children().stream().filter(child -> !child.tag().equals("summary")).toList(), x + 6, Math.max(1, width - 6));
                    }
                    y += 5;
                }
                case "img" -> image(node, x, width);
                // A block-level br adds one line of height; inside a run it becomes a newline in
                // inline().
                case "br" -> y += font.lineHeight + 2;
                // Script and style contents are never shown.
                case "script", "style" -> {
                }
                // Unknown containers such as div are transparent: their children are laid out in
                // place.
                default -> blocks(node.children(), x, width);
            }
        }
        if (!inline.isEmpty()) {
            paragraph(inline, x, width, Style.EMPTY, 1);
        }
    }

    /**
     * A non-numeric start attribute is ignored and numbering begins at 1; children other than li
     * are skipped.
     */
    private void list(MarkdownDocument.Node node, int x, int width) {
        int idx = 1;
        try {
            if (!node.attribute("start").isEmpty()) {
                idx = Integer.parseInt(node.attribute("start"));
            }
        } catch (NumberFormatException ignored) {
        }
        for (MarkdownDocument.Node item : node.children()) {
            if (!item.tag().equals("li")) {
                continue;
            }
            if (!item.attribute("id").isEmpty()) {
                anchors.put(item.attribute("id"), y);
            }
            String bullet = node.tag().equals("ol") ? idx++ + "." : "-";
            // Item content is indented past the bullet by at least 14 px, more for wide markers
            // such as "100.".
            int indent = Math.max(14, font.width(bullet) + 6);
            // The bullet shares the y of the item's first line, and blocks() then lays the item
            // body out to its right.
            draws.add(new Text(FormattedCharSequence.forward(bullet, Style.EMPTY.withColor(style.muted())), x, y, 1, font.lineHeight + 2));
            blocks(item.children(), x + indent, Math.max(1, width - indent));
            y += 3;
        }
        y += 4;
    }

    /**
     * An image inside a run breaks it: text collected so far is wrapped and placed, the image gets
     * its own row, and collection restarts.
     */
    private void paragraph(List<MarkdownDocument.Node> nodes, int x, int width, Style base, float scale) {
        MutableComponent text = Component.empty();
        for (MarkdownDocument.Node node : nodes) {
            if (node.tag().equals("img")) {
                if (!text.getString().isBlank()) {
                    text(text, x, width, scale);
                    text = Component.empty();
                }
                image(node, x, width);
                continue;
            }
            text.append(inline(node, base));
        }
        if (!text.getString().isBlank()) {
            text(text, x, width, scale);
        }
    }

    /**
     * Style flows down the recursion, each tag adding to what its parent set; links carry an
     * OPEN_URL click event with their href, which linkAt() later reads back.
     */
    private MutableComponent inline(MarkdownDocument.Node node, Style inherited) {
        Style next = switch (node.tag()) {
            case "strong", "b" -> inherited.withBold(true);
            case "em", "i" -> inherited.withItalic(true);
            case "del", "s", "strike" -> inherited.withStrikethrough(true);
            case "u", "ins" -> inherited.withUnderlined(true);
            case "code", "kbd", "samp" -> inherited.withFont(ResourceLocation.withDefaultNamespace("uniform")).withColor(style.accent());
            case "a" -> inherited.withColor(style.accent()).withUnderlined(true).withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, node.attribute("href")));
            default -> inherited;
        };
        if (node.tag().equals("#text")) {
            // Runs of whitespace collapse to one space, as in HTML flow text.
            return Component.literal(node.text().replaceAll("\\s+", " ")).withStyle(next);
        }
        if (node.tag().equals("br")) {
            return Component.literal("\n").withStyle(next);
        }
        if (node.tag().equals("img")) {
            // Only reached for images nested inside an inline element; paragraph() handles direct
            // ones as pictures.
            return Component.literal("[" + node.attribute("alt") + "]").withStyle(next);
        }
        if (node.tag().equals("input")) {
            return Component.literal(node.attributes().containsKey("checked") ? "[x] " : "[ ] ").withStyle(next);
        }
        MutableComponent result = Component.empty();
        for (MarkdownDocument.Node child : node.children()) {
            result.append(inline(child, next));
        }
        return result;
    }

    private void text(Component component, int x, int width, float scale) {
        // The wrap width is divided by scale so scaled text still fits: 186 px at scale 1.6 wraps
        // at 116 unscaled pixels.
        List<FormattedCharSequence> lines = font.split(component, Math.max(1, (int) (width / scale)));
        // Empty output still advances one line so spacing stays consistent.
        if (lines.isEmpty()) {
            y += (int) Math.ceil((font.lineHeight + 2) * scale);
            return;
        }
        for (FormattedCharSequence line : lines) {
            // Line height is scaled and rounded up; with lineHeight 9 and scale 1.6, 11 * 1.6 =
            // 17.6 becomes 18.
            int height = (int) Math.ceil((font.lineHeight + 2) * scale);
            draws.add(new Text(line, x, y, scale, height));
            y += height;
        }
    }

    private void image(MarkdownDocument.Node node, int x, int width) {
        DocumentationImages.Image image;
        try {
            // A src the asset resolver rejects with IllegalArgumentException yields the FAILED
            // image rather than aborting layout.
            image = images.get(asset.apply(node.attribute("src")));
        } catch (IllegalArgumentException ex) {
            image = DocumentationImages.Image.FAILED;
        }
        // Width is capped to the column and height keeps the aspect ratio with a 16 px floor; a
        // 400x200 image in 186 px becomes 186x93.
        int w = Math.max(1, Math.min(width, image.width()));
        int h = Math.max(16, w * image.height() / Math.max(1, image.width()));
        draws.add(new Picture(image, node.attribute("alt"), x, y, w, h));
        y += h + 8;
    }

    private void table(MarkdownDocument.Node node, int x, int width) {
        ArrayList<MarkdownDocument.Node> rows = new ArrayList<>();
        tableRows(node, rows);
        // Column count is the widest row's cell count; a table without cells draws nothing.
        int columns = rows.stream().mapToInt(row -> (int) row.children().stream().filter(cell -> cell.tag().equals("td") || cell.tag().equals("th")).count()).max().orElse(0);
        if (columns == 0) {
            return;
        }
        // Columns are at least 64 px, so four columns in 186 px become 256 px and push
        // contentWidth wider.
        int colWidth = Math.max(64, width / columns);
        contentWidth = Math.max(contentWidth, x + colWidth * columns);
        for (MarkdownDocument.Node row : rows) {
            int top = y;
            // Each cell restarts y at top + 5, and the row ends at whichever cell reaches lowest,
            // but no lower than one line plus padding.
            int bottom = top + font.lineHeight + 10;
            int idx = 0;
            int insert = draws.size();
            for (MarkdownDocument.Node cell : row.children()) {
                if (!cell.tag().equals("td") && !cell.tag().equals("th")) {
                    continue;
                }
                y = top + 5;
                paragraph(cell.children(), x + idx * colWidth + 5, colWidth - 10, Style.EMPTY.withBold(cell.tag().equals("th")), 1);
                bottom = Math.max(bottom, y + 5);
                idx++;
            }
            // The row background is inserted before the cell text; rows containing any th use the
            // border colour.
            draws.add(insert, new Box(x, top, colWidth * columns, bottom - top, row.children().stream().anyMatch(cell -> cell.tag().equals("th")) ? style.border() : style.panel()));
            // columns + 1 vertical rules, so both outer edges get a line.
            for (int col = 0; col <= columns; col++) {
                draws.add(new Box(x + col * colWidth, top, 1, bottom - top, style.border()));
            }
            draws.add(new Box(x, bottom, colWidth * columns, 1, style.border()));
            y = bottom + 1;
        }
        y += 8;
    }

    /**
     * Collects tr elements at any depth, so rows under thead or tbody are found, but does not look
     * inside a row.
     */
    private static void tableRows(MarkdownDocument.Node node, List<MarkdownDocument.Node> rows) {
        if (node.tag().equals("tr")) {
            rows.add(node);
            return;
        }
        for (MarkdownDocument.Node child : node.children()) {
            tableRows(child, rows);
        }
    }

    /**
     * Precedence: vertical scrollbar strip, horizontal strip, then selection mode, which swallows
     * the click, then details toggles, then links.
     */
    void click(HelpModalFrame.Rect bounds, double mouseX, double mouseY, Consumer<String> link) {
        if (!bounds.contains(mouseX, mouseY)) {
            return;
        }
        if (mouseX >= bounds.right() - 7) {
            dragging = true;
            drag(bounds, mouseY);
            return;
        }
        if (mouseY >= bounds.bottom() - 7 && contentWidth > bounds.width()) {
            // The click's fraction across the pane maps onto the full horizontal range.
            horizontal = (int) Math.round((mouseX - bounds.x()) / bounds.width() * Math.max(0, contentWidth - bounds.width() + 10));
            return;
        }
        if (selectable) {
            selectionX = mouseX;
            selectionStart = selectedTextAt(bounds, mouseX, mouseY);
            selectionEnd = selectionStart;
            selecting = selectionStart >= 0;
            return;
        }
        double x = mouseX - bounds.x() + horizontal;
        double y = mouseY - bounds.y() + scroll.offset();
        for (Draw draw : draws) {
            if (draw instanceof Toggle toggle && x >= toggle.x() && x < toggle.x() + toggle.width() && y >= toggle.y() && y < toggle.bottom()) {
                // remove() returning false means the node was open, so it is added to fold it;
                // either way the layout is marked stale.
                if (!collapsed.remove(toggle.node())) {
                    collapsed.add(toggle.node());
                }
                layoutWidth = -1;
                return;
            }
        }
        Style style = linkAt(x, y);
        if (style != null && style.getClickEvent() != null) {
            link.accept(style.getClickEvent().getValue());
        }
    }

    /**
     * Returns the style under a content-space point in the first Text whose box contains it, or
     * null before the first render when font is unset.
     */
    private Style linkAt(double x, double y) {
        if (font == null) {
            return null;
        }
        for (Draw draw : draws) {
            if (draw instanceof Text text && x >= text.x() && x < text.x() + font.width(text.text()) * text.scale() && y >= text.y() && y < text.bottom()) {
                // Converts x back to unscaled text width before asking the splitter.
                return font.getSplitter().componentStyleAtWidth(text.text(), (int) ((x - text.x()) / text.scale()));
            }
        }
        return null;
    }

    void drag(HelpModalFrame.Rect bounds, double mouseY) {
        if (dragging) {
            // Thumb dragging maps y to a fraction, leaving 8 px margins at each end.
            scroll.scrollToFraction((mouseY - bounds.y() - 8) / Math.max(1, bounds.height() - 16));
        }
        if (selecting) {
            // While selecting, holding the pointer outside the pane auto-scrolls 12 px per drag
            // event.
            if (mouseY < bounds.y()) scroll.scrollBy(-12);
            if (mouseY >= bounds.bottom()) scroll.scrollBy(12);
            selectionEnd = selectedTextAt(bounds, selectionX, mouseY);
        }
    }

    void release() {
        dragging = false;
        selecting = false;
    }

    /**
     * Spans every draw; selectedText() skips non-text entries, so boxes and pictures in the range
     * are harmless.
     */
    void selectAll() { selectionStart = 0; selectionEnd = draws.size() - 1; }

    boolean allSelected() { return selectionStart == 0 && selectionEnd == draws.size() - 1; }

    String selectedText() {
        if (selectionStart < 0) {
            return "";
        }
        StringBuilder res = new StringBuilder();
        int prevY = Integer.MIN_VALUE;
        // Bounds are clamped to the list and negative indices skipped, since a selection may
        // outlive a shrinking list.
        for (int idx = Math.min(selectionStart, selectionEnd); idx <= Math.max(selectionStart, selectionEnd) && idx < draws.size(); idx++) {
            if (idx < 0 || !(draws.get(idx) instanceof Text line)) continue;
            if (!res.isEmpty()) {
                // Lines at the same y, such as cells in one table row, join with a space;
                // otherwise with a newline.
                res.append(line.y() == prevY ? " " : "\n");
            }
            // Only code points are copied, so formatting is dropped.
            line.text().accept((offset, style, codePoint) -> {
                res.appendCodePoint(codePoint);
                return true;
            });
            prevY = line.y();
        }
        return res.toString();
    }

    /**
     * Picks the Text draw nearest the point, or -1 if there is none.
     */
    private int selectedTextAt(HelpModalFrame.Rect bounds, double mouseX, double mouseY) {
        double x = mouseX - bounds.x() + horizontal, y = mouseY - bounds.y() + scroll.offset(), best = Double.MAX_VALUE;
        int ret = -1;
        for (int idx = 0; idx < draws.size(); idx++) {
            if (!(draws.get(idx) instanceof Text line)) continue;
            double dy = y < line.y() ? line.y() - y : y >= line.bottom() ? y - line.bottom() + 1 : 0.0;
            double dx = x < line.x() ? line.x() - x : Math.max(0, x - line.x() - font.width(line.text()) * line.scale());
            // vertical distance outweighs horizontal so the nearest line wins first
            double score = dy * 10000.0 + dx;
            if (score < best) {
                best = score;
                ret = idx;
            }
        }
        return ret;
    }

    void scroll(double amount, boolean horizontal) {
        if (horizontal) {
            // Wheel steps move 32 px; layoutWidth stands in for the pane width here.
            this.horizontal = Math.clamp(this.horizontal - (int) Math.round(amount * 32), 0, Math.max(0, contentWidth - layoutWidth + 10));
        } else {
            scroll.scrollBy((int) Math.round(-amount * 32));
        }
    }

    void jump(String anchor) {
        // Literal plus signs are escaped first so decoding keeps them instead of turning them into
        // spaces; ids with the "user-content-" prefix are tried as a fallback.
        String decoded = URLDecoder.decode(anchor.replace("+", "%2B"), StandardCharsets.UTF_8);
        Integer target = anchors.get(decoded);
        if (target == null) {
            target = anchors.get("user-content-" + decoded);
        }
        if (target != null) {
            // Scrolls by the difference so the anchor lands at the top of the viewport.
            scroll.scrollBy(target - scroll.offset());
        }
    }

    /**
     * true scrolls to the bottom, false to the top.
     */
    void end(boolean end) {
        scroll.scrollToFraction(end ? 1 : 0);
    }

    @Override
    public void close() {
        images.close();
    }

    /**
     * top() and bottom() in content space are what render() uses to cull.
     */
    private sealed interface Draw permits Text, Box, Picture, Toggle {
        int top();

        int bottom();
    }

    /**
     * scale applies to the whole line; height is already scaled.
     */
    private record Text(FormattedCharSequence text, int x, int y, float scale, int height) implements Draw {
        @Override
        public int top() {
            return y;
        }

        @Override
        public int bottom() {
            return y + height;
        }
    }

    private record Box(int x, int y, int width, int height, int color) implements Draw {
        @Override
        public int top() {
            return y;
        }

        @Override
        public int bottom() {
            return y + height;
        }
    }

    private record Picture(DocumentationImages.Image image, String alt, int x, int y, int width, int height) implements Draw {
        @Override
        public int top() {
            return y;
        }

        @Override
        public int bottom() {
            return y + height;
        }
    }

    /**
     * Invisible hit area for a details summary; render() never paints it, only click() tests it.
     */
    private record Toggle(MarkdownDocument.Node node, int x, int y, int width, int height) implements Draw {
        @Override
        public int top() {
            return y;
        }

        @Override
        public int bottom() {
            return y + height;
        }
    }
}
