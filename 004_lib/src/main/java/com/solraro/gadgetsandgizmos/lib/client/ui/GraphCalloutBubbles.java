/*
 * Builds speech-bubble callouts for graph nodes and draws them above each node's anchor, clipped
 * to a viewport. setEntries gives persistent callouts from markdown, while setMessages gives timed
 * ones that isEmpty drops lazily once their lifetime has passed. render must run before
 * mouseClicked does anything, because render records the viewport, camera and bubble bounds that
 * hit-testing reads. A right-click on a bubble opens a one-item menu, and a left-click on that
 * menu clears everything.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.documentation.MarkdownDocument;
import com.solraro.gadgetsandgizmos.lib.graph.render.GraphCalloutLayout;
import com.solraro.gadgetsandgizmos.lib.graph.render.GraphViewport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/// Graph callouts drawn above node anchors.
///
/// Timed messages disappear after their configured lifetime. Right-clicking a bubble opens a menu whose only action
/// closes all callouts.
public final class GraphCalloutBubbles {
    /**
     * Text of the single context-menu action. It is measured on each render to size the menu.
     */
    private final Component closeLabel;

    /**
     * Callouts waiting to be shown, one per node id, in the order they were supplied.
     */
    private List<Text> entries = List.of();
    /**
     * Bubbles laid out by the last render, in draw order. mouseClicked hit-tests them from last to
     * first.
     */
    private List<Placed> placed = List.of();
    private Rect viewport;
    private GraphViewport graphViewport;
    /**
     * The open context menu in screen pixels, or null. It is reset whenever the entries, the
     * camera or the viewport size make its position stale.
     */
    private Rect menu;
    private int menuWidth;
    /**
     * Zero means the callouts are persistent. Otherwise it holds the Util.getMillis() time at
     * which they expire.
     */
    private long expiresAt;

    public GraphCalloutBubbles(Component closeLabel) {
        this.closeLabel = Objects.requireNonNull(closeLabel);
    }

    /**
     * Flattens each markdown entry to plain text, one markdown node per line, so formatting is
     * dropped. Resetting expiresAt to 0 makes these callouts persistent even if timed messages
     * were showing before.
     */
    public void setEntries(List<Entry> entries) {
        this.expiresAt = 0L;
        this.entries = entries.stream()
                .map(entry -> new GraphCalloutBubbles.Text(
                        entry.nodeId(),
                        Component.literal(MarkdownDocument.parse(entry.markdown()).nodes().stream()
                                .map(MarkdownDocument.Node::plainText)
                                .collect(Collectors.joining("\n")))))
                .toList();
        this.placed = List.of();
        this.menu = null;
    }

    /**
     * Nodes whose message list is empty get no bubble. A node's messages are joined into one text
     * with one message per line.
     */
    public void setMessages(Map<String, List<String>> messages, long lifetimeMillis) {
        if (lifetimeMillis <= 0) throw new IllegalArgumentException("Callout lifetime must be positive");
        this.entries = messages.entrySet().stream()
                .filter(entry -> !entry.getValue().isEmpty())
                .map(entry -> new GraphCalloutBubbles.Text(entry.getKey(),
                        Component.literal(String.join("\n", entry.getValue()))))
                .toList();
        this.placed = List.of();
        this.menu = null;
        this.expiresAt = Util.getMillis() + lifetimeMillis;
    }

    public void clear() {
        entries = List.of();
        placed = List.of();
        menu = null;
        expiresAt = 0L;
    }

    /**
     * Checks expiry lazily: nothing is scheduled, so a timed callout is only dropped the next time
     * this, render or mouseClicked runs.
     */
    public boolean isEmpty() {
        if (expiresAt != 0L && Util.getMillis() >= expiresAt) clear();
        return entries.isEmpty();
    }

    /// Renders with an identity graph viewport, treating screen-space anchors as graph anchors.
    public void render(GuiGraphics graphics, Font font, Rect viewport, Function<String, Anchor> anchors,
                       HelpModalStyle style, int mouseX, int mouseY) {
        // A GraphViewport with zero offsets and zoom 1 leaves graph-to-screen mapping unchanged,
        // so integer screen anchors can be passed straight through as graph coordinates.
        render(graphics, font, viewport, new GraphViewport(0, 0, 0, 0, 1), id -> {
            Anchor anchor = anchors.apply(id);
            return anchor == null ? null : new GraphAnchor(anchor.x(), anchor.y(), anchor.width());
        }, style, mouseX, mouseY);
    }

    public void render(GuiGraphics graphics, Font font, Rect viewport, GraphViewport graphViewport,
                       Function<String, GraphAnchor> anchors, HelpModalStyle style, int mouseX, int mouseY) {
        if (isEmpty()) return;

        // Stored before the size check so that mouseClicked still tests against the current
        // viewport when nothing is drawn.
        Rect previous = this.viewport;
        this.viewport = Objects.requireNonNull(viewport);
        if (previous != null && (previous.width() != viewport.width() || previous.height() != viewport.height()))
            menu = null; // A viewport size change invalidates the old menu
        if (!Objects.equals(this.graphViewport, graphViewport)) menu = null; // A camera change invalidates the old menu
        this.graphViewport = Objects.requireNonNull(graphViewport);
        // Below 24 pixels in either direction there is no room for a bubble, so layout is skipped
        // and any open menu is closed.
        if (viewport.width() < 24 || viewport.height() < 24) {
            placed = List.of();
            menu = null;
            return;
        }
        // The menu is the label width plus 10 pixels of padding on each side, but never wider than
        // the viewport. This keeps the clamp in mouseClicked from getting an inverted range.
        menuWidth = Math.min(viewport.width(), font.width(closeLabel) + 20);

        List<Placed> next = new ArrayList<>();
        // Persistent bubbles are always 250 units wide. Timed bubbles use the viewport width minus
        // 8, converted to graph units and kept between 24 and 250, so they fit on screen at the
        // current zoom.
        int width = expiresAt == 0L ? 250 : Math.max(24,
                Math.min(250, (int) graphViewport.graphDistance(viewport.width() - 8)));
        for (Text entry : entries) {
            GraphAnchor anchor = anchors.apply(entry.nodeId());
            if (anchor == null) continue;
            // The 16 subtracted covers the 8-unit text inset on each side. With lineHeight 9,
            // three lines give a height of 3 × 11 + 12 = 45.
            List<FormattedCharSequence> lines = font.split(entry.text(), width - 16);
            int height = lines.size() * (font.lineHeight + 2) + 12;
            GraphCalloutLayout bounds = GraphCalloutLayout.above(anchor.x(), anchor.y(), anchor.width(), width, height);
            // Only timed bubbles whose anchor's top edge is on screen are pushed inside a 4-pixel
            // margin. Persistent bubbles, and bubbles for off-screen nodes, stay above their
            // anchor.
            if (expiresAt != 0L && graphViewport.screenX(anchor.x()) < viewport.right()
                    && graphViewport.screenX(anchor.x() + anchor.width()) > viewport.x()
                    && graphViewport.screenY(anchor.y()) >= viewport.y()
                    && graphViewport.screenY(anchor.y()) < viewport.bottom())
                bounds = bounds.fitWithin(graphViewport, viewport.x() + 4, viewport.y() + 4,
                        viewport.right() - 4, viewport.bottom() - 4);
            // Bubbles wholly outside the viewport are neither drawn nor clickable.
            if (bounds.intersects(graphViewport, viewport.x(), viewport.y(), viewport.right(), viewport.bottom())) {
                next.add(new Placed(bounds, lines));
            }
        }
        placed = List.copyOf(next);

        // Clip all bubbles and the menu to the viewport.
        try (var clip = GuiPoseScissor.push(graphics, viewport.x(), viewport.y(), viewport.right(), viewport.bottom())) {
            for (Placed bubble : placed) {
                GraphCalloutLayout bounds = bubble.bounds();
                graphics.pose().pushPose();
                try {
                    // Each bubble is drawn in its own graph-unit space: the origin goes to its
                    // top-left corner and the zoom scales all offsets below.
                    graphics.pose().translate(graphViewport.screenX(bounds.x()), graphViewport.screenY(bounds.y()), 0.0);
                    graphics.pose().scale((float) graphViewport.zoom(), (float) graphViewport.zoom(), 1.0F);
                    // The stem hangs 8 units below the bubble's center toward the anchor. It is
                    // drawn before the shadow and body.
                    graphics.vLine(bounds.width() / 2, bounds.height(), bounds.height() + 8, style.accent());
                    // A translucent shadow offset by 2 units, drawn under the body.
                    graphics.fill(2, 2, bounds.width() + 2, bounds.height() + 2, 0x66000000);
                    graphics.fill(0, 0, bounds.width(), bounds.height(), style.background());
                    graphics.renderOutline(0, 0, bounds.width(), bounds.height(),
                            bounds.contains(graphViewport, mouseX, mouseY) ? style.accent() : style.border());
                    for (int index = 0; index < bubble.lines().size(); index++) {
                        graphics.drawString(font, bubble.lines().get(index), 8,
                                6 + index * (font.lineHeight + 2), style.text(), false);
                    }
                } finally {
                    graphics.pose().popPose();
                }
            }
            // The menu is drawn after every bubble and in plain screen pixels, so it sits on top
            // and does not scale with zoom.
            if (menu != null) {
                graphics.fill(menu.x(), menu.y(), menu.right(), menu.bottom(),
                        menu.contains(mouseX, mouseY) ? style.border() : style.panel());
                graphics.renderOutline(menu.x(), menu.y(), menu.width(), menu.height(), style.accent());
                graphics.drawString(font, closeLabel, menu.x() + 10, menu.y() + 6, style.text(), false);
            }
        }
    }

    /// Intercepts clicks over the overlay. Bubbles themselves have no left-click action: context-sensitive UI is opened
    /// only by right-clicking, and only the resulting menu can close the callout.
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks outside the viewport, or before any render has set one, are passed on to other
        // handlers.
        if (isEmpty() || viewport == null || !viewport.contains(mouseX, mouseY)) return false;
        // With a menu open, a left-click is always consumed: it clears everything if it lands on
        // the menu and otherwise just closes the menu. Any other button closes the menu and then
        // falls through to bubble hit-testing.
        if (menu != null) {
            if (button == 0) {
                if (menu.contains(mouseX, mouseY)) clear();
                else menu = null;
                return true;
            }
            menu = null;
        }
        // Walks backwards so the bubble drawn last, which is on top, wins where bubbles overlap.
        for (int index = placed.size() - 1; index >= 0; index--) {
            if (placed.get(index).bounds().contains(graphViewport, mouseX, mouseY)) {
                if (button == 1) {
                    // Opens the 22-pixel-high menu at the cursor, pulled back so it stays inside
                    // the viewport. The Math.max keeps the vertical range from inverting when the
                    // viewport is shorter than 22 pixels.
                    menu = new Rect(Math.clamp((int) mouseX, viewport.x(), viewport.right() - menuWidth),
                            Math.clamp((int) mouseY, viewport.y(), Math.max(viewport.y(), viewport.bottom() - 22)),
                            menuWidth, 22);
                }
                // Every button over a bubble is consumed, so clicks never reach the graph beneath
                // a bubble.
                return true;
            }
        }
        return false;
    }

    public record Entry(String nodeId, String markdown) {
        public Entry { Objects.requireNonNull(nodeId); Objects.requireNonNull(markdown); }
    }
    public record Anchor(int x, int y, int width) { }
    public record GraphAnchor(double x, double y, double width) { }
    public record Rect(int x, int y, int width, int height) {
        public int right() { return x + width; }
        public int bottom() { return y + height; }
        /**
         * The ranges are half-open, so a point on the right or bottom edge is outside.
         */
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom();
        }
    }
    private record Text(String nodeId, Component text) { }
    private record Placed(GraphCalloutLayout bounds, List<FormattedCharSequence> lines) { }
}
