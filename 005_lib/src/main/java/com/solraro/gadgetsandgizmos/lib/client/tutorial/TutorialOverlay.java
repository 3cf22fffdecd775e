/*
 * Computes and paints the spotlight overlay and text bubble for one tutorial step, keeping no
 * state of its own. Style.of resolves merged overlay settings into packed ARGB colors, focus turns
 * each highlight into a padded, clipped screen region, and paint dims around spotlight regions
 * before outlining the outlined ones. layoutBubble sizes and places the bubble and splits it into
 * title, body, hint and button rows. drawBubble and drawButtons paint from that layout, and
 * drawButtons returns hit regions for click handling. resizeHandle and resizeGrip share the same
 * 8-pixel bottom-right corner.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.solraro.gadgetsandgizmos.lib.client.ui.InlineTextArea;
import com.solraro.gadgetsandgizmos.lib.client.ui.MarkdownText;
import com.solraro.gadgetsandgizmos.lib.tutorial.GuidedTutorial;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialColors;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

/**
 * Stateless geometry and GUI drawing for the tutorial overlay.
 *
 * <p>This class turns an authored step plus resolved regions into focus rectangles, dim rectangles,
 * a content-fitted bubble, and hit testing.</p>
 */
public final class TutorialOverlay {
    /**
     * Always the first operand of merge in Style.of, so overlay resolution starts from these
     * values.
     */
    public static final GuidedTutorial.Overlay DEFAULTS = new GuidedTutorial.Overlay(
            "#000000", 0.62, "#C6873F", 2, 3, true, "#11181B",
            "#59666B", "#E8E0CD", "#C6873F", "#C7C0B2", true);

    /**
     * Pixel height of one body line; used both to size the bubble and as the row stride when
     * drawing and scrolling.
     */
    public static final int BUBBLE_LINE = 10;

    private TutorialOverlay() {}

    /**
     * Resolved colors as packed ARGB ints plus outline settings; dim already carries the computed
     * opacity in its top byte.
     */
    public record Style(
            int dim,
            int highlight,
            int thickness,
            int padding,
            boolean pulse,
            int panel,
            int border,
            int text,
            int title,
            int muted
    ) {
        public static Style of(GuidedTutorial tutorial, GuidedTutorial.Step step) {
            // Merge order is defaults, then tutorial, then step, and a null step passes null to
            // merge; the result goes through the other of, which merges onto DEFAULTS once more.
            return of(DEFAULTS.merge(tutorial.overlay()).merge(step == null ? null : step.overlay()));
        }

        public static Style of(GuidedTutorial.Overlay overlay) {
            GuidedTutorial.Overlay res = DEFAULTS.merge(overlay);
            // Turning dim off yields alpha 0, which makes dim() return without drawing; for
            // example opacity 0.62 gives round(158.1) = 158, and opacity is clamped to 0..1 first.
            int alpha = res.dim()
                    ? (int) Math.round(Math.clamp(res.dimOpacity(), 0.0, 1.0) * 255.0)
                    : 0;
            // Any alpha in the parsed dim color is dropped by the 0xFFFFFF mask, because & binds
            // tighter than |, and the computed alpha fills the top byte.
            return new Style(
                    alpha << 24 | TutorialColors.parse(res.dimColor()) & 0xFFFFFF,
                    TutorialColors.parse(res.highlightColor()),
                    res.highlightThickness(),
                    res.highlightPadding(),
                    res.highlightPulse(),
                    TutorialColors.parse(res.panelColor()),
                    TutorialColors.parse(res.borderColor()),
                    TutorialColors.parse(res.textColor()),
                    TutorialColors.parse(res.titleColor()),
                    TutorialColors.parse(res.mutedColor()));
        }

        public int highlight(GuidedTutorial.Highlight entry) {
            // A per-highlight color overrides the style color only when it is set.
            return entry.color() == null ? highlight : TutorialColors.parse(entry.color());
        }

        public int padding(GuidedTutorial.Highlight entry) {
            return entry.padding() == null ? padding : entry.padding();
        }
    }

    /**
     * Keeps the authored highlight next to its final region so paint can read its spotlight,
     * outlined and color settings.
     */
    public record Focus(GuidedTutorial.Highlight highlight, TutorialRegion region) {}

    /** Resolve a step's focus targets and apply highlight padding before clipping to the GUI. */
    public static List<Focus> focus(
            GuidedTutorial.Step step,
            Style style,
            Map<String, TutorialRegion> targets,
            int width,
            int height
    ) {
        ArrayList<Focus> res = new ArrayList<>();
        // Highlights whose target resolves to null are dropped, so the result can be shorter than
        // step.highlights().
        for (GuidedTutorial.Highlight entry : step.highlights()) {
            TutorialRegion region = TutorialTargets.resolve(targets, entry, width, height);
            if (region != null) {
                // Padding is added before clipping, so padding that crosses a screen edge is cut
                // off there.
                res.add(new Focus(entry, region.inflate(style.padding(entry)).clip(width, height)));
            }
        }
        return res;
    }

    /** Fill dim rectangles around spotlight holes; scanline segments avoid double fill and seams. */
    public static void dim(GuiGraphics graphics, int width, int height, List<TutorialRegion> holes, int argb) {
        // A fully transparent color would draw nothing, so the fills are skipped.
        if (argb >>> 24 == 0) return;
        // Holes are clipped to the screen and empty ones dropped, so later bands never see
        // off-screen spans.
        List<TutorialRegion> visible = holes.stream()
                .map(hole -> hole.clip(width, height))
                .filter(hole -> !hole.empty())
                .toList();
        // With no holes a single full-screen fill is enough.
        if (visible.isEmpty()) {
            graphics.fill(0, 0, width, height, argb);
            return;
        }

        // Band edges are every hole top and bottom plus 0 and height; the TreeSet sorts them and
        // drops duplicates, so the set of holes crossing any band is constant. One hole at y
        // 10..30 on a 100-high screen gives bands 0-10, 10-30 and 30-100.
        TreeSet<Integer> edges = new TreeSet<>();
        edges.add(0);
        edges.add(height);
        visible.forEach(hole -> {
            edges.add(hole.y());
            edges.add(hole.bottom());
        });
        Integer top = null;
        for (Integer edgeValue : edges) {
            int edge = edgeValue;
            // Skips the first edge, which only seeds top; later edges are always larger since the
            // set is sorted and distinct.
            if (top != null && edge > top) {
                int y0 = top;
                int y1 = edge;
                // Holes overlapping this band, ordered by left edge, so gaps can be filled in one
                // left-to-right pass.
                List<TutorialRegion> spans = visible.stream()
                        .filter(hole -> hole.y() < y1 && hole.bottom() > y0)
                        .sorted(Comparator.comparingInt(TutorialRegion::x))
                        .toList();
                // x is the rightmost column already covered. With holes 10..40 and 20..30 on a
                // width of 100, the pass fills 0..10, moves x to 40, skips the nested hole because
                // 20 is not past 40, then fills 40..100.
                int x = 0;
                for (TutorialRegion span : spans) {
                    if (span.x() > x) {
                        graphics.fill(x, y0, span.x(), y1, argb);
                    }
                    // Math.max stops a nested or overlapping hole from moving x back left, which
                    // would fill a hole area.
                    x = Math.max(x, span.right());
                }
                // Fills whatever lies right of the last hole in this band.
                if (x < width) {
                    graphics.fill(x, y0, width, y1, argb);
                }
            }
            // Each edge becomes the top of the next band.
            top = edge;
        }
    }

    /** Four fill rectangles drawn inside the region bounds with the configured thickness. */
    public static void outline(GuiGraphics graphics, TutorialRegion region, int argb, int thickness) {
        // A thickness of zero or less disables the outline, as does an empty region.
        if (thickness <= 0 || region.empty()) return;
        int x = region.x();
        int y = region.y();
        int r = region.right();
        int b = region.bottom();
        // Top and bottom strips span the full width and the side strips the full height, all
        // inside the region.
        graphics.fill(x, y, r, y + thickness, argb);
        graphics.fill(x, b - thickness, r, b, argb);
        graphics.fill(x, y, x + thickness, b, argb);
        graphics.fill(r - thickness, y, r, b, argb);
    }

    /** Scale alpha by a 44%-100% wave driven by the wall clock. */
    public static int pulse(int argb, boolean enabled) {
        if (!enabled) return argb;
        // The sine keeps the factor between 0.44 and 1.0 with a period of about 1634 ms; an alpha
        // of 255 swings between 112 and 255.
        double wave = 0.72 + 0.28 * Math.sin(Util.getMillis() / 260.0);
        int alpha = (int) Math.round((argb >>> 24) * wave);
        // Only alpha changes; the RGB bits pass through unchanged.
        return alpha << 24 | argb & 0xFFFFFF;
    }

    public static void paint(GuiGraphics graphics, int width, int height, Style style, List<Focus> focus) {
        // Only spotlight highlights cut holes in the dim layer; dimming is drawn first so the
        // outlines land on top of it.
        dim(graphics, width, height, focus.stream()
                .filter(entry -> entry.highlight().spotlight())
                .map(Focus::region)
                .toList(), style.dim());
        // Each outlined highlight uses its own color override, pulsed when the style enables it.
        for (Focus entry : focus) {
            if (entry.highlight().outlined()) {
                outline(graphics,
                        entry.region(),
                        pulse(style.highlight(entry.highlight()), style.pulse()),
                        style.thickness());
            }
        }
    }

    /**
     * Bubble placement from explicit center fraction and side-anchor hints.
     *
     * <p>A fixed side, or a missing anchor, uses the center fraction. An authored side is used as given;
     * "auto" probes below, above, right and left, then falls back to the largest free side. The result
     * is always kept on-screen.</p>
     */
    public static TutorialRegion place(
            GuidedTutorial.Bubble bubble,
            TutorialRegion anchor,
        int bubbleWidth,
            int bubbleHeight,
            int width,
            int height
    ) {
        // Gap in pixels between the anchor and a bubble placed beside it.
        int margin = 6;
        // Centers the bubble on a fraction of the screen; bubble.x 0.5 on width 320 with a
        // 200-wide bubble gives 160 - 100 = 60.
        int fixedX = (int) Math.round(bubble.x() * width - bubbleWidth / 2.0);
        int fixedY = (int) Math.round(bubble.y() * height - bubbleHeight / 2.0);
        TutorialRegion fixed = fit(fixedX, fixedY, bubbleWidth, bubbleHeight, width, height);
        // The fixed position is computed first because it is also the answer when there is no
        // usable anchor.
        if (bubble.side().equals("fixed") || anchor == null || anchor.empty()) return fixed;

        // Any side other than auto becomes the only candidate, and values outside the four names
        // use the default branches, centered on the anchor.
        List<String> sides = bubble.side().equals("auto")
                ? List.of("below", "above", "right", "left")
                : List.of(bubble.side());
        for (String side : sides) {
            // Below and above center horizontally on the anchor; right and left sit beside it,
            // margin pixels away.
            int x = switch (side) {
                case "right" -> anchor.right() + margin;
                case "left" -> anchor.x() - margin - bubbleWidth;
                default -> anchor.x() + anchor.width() / 2 - bubbleWidth / 2;
            };
            // Right and left center vertically on the anchor; below and above sit past its bottom
            // or top edge.
            int y = switch (side) {
                case "below" -> anchor.bottom() + margin;
                case "above" -> anchor.y() - margin - bubbleHeight;
                default -> anchor.y() + anchor.height() / 2 - bubbleHeight / 2;
            };
            // Only the screen edge the bubble grows toward is checked, keeping a 2-pixel margin.
            boolean fits = switch (side) {
                case "below" -> y + bubbleHeight <= height - 2;
                case "above" -> y >= 2;
                case "right" -> x + bubbleWidth <= width - 2;
                default -> x >= 2;
            };
            // An authored side is used even when it does not fit; fit then clamps it back onto the
            // screen.
            if (fits || !bubble.side().equals("auto")) {
                return fit(x, y, bubbleWidth, bubbleHeight, width, height);
            }
        }

        // Fallback when no auto side fits: measure free space on each side; ties prefer below,
        // then above, right and left.
        int below = height - anchor.bottom();
        int above = anchor.y();
        int right = width - anchor.right();
        int left = anchor.x();
        int best = Math.max(Math.max(below, above), Math.max(right, left));
        if (best == below) {
            // Passing height as y lets fit clamp it to height - bubbleHeight - 2, pinning the
            // bubble to the bottom edge; with height 240 and bubble height 80 that is y 158.
            return fit(anchor.x() + anchor.width() / 2 - bubbleWidth / 2, height, bubbleWidth, bubbleHeight, width, height);
        }
        if (best == above) {
            return fit(anchor.x() + anchor.width() / 2 - bubbleWidth / 2, 0, bubbleWidth, bubbleHeight, width, height);
        }
        if (best == right) {
            return fit(width, anchor.y() + anchor.height() / 2 - bubbleHeight / 2, bubbleWidth, bubbleHeight, width, height);
        }
        return fit(0, anchor.y() + anchor.height() / 2 - bubbleHeight / 2, bubbleWidth, bubbleHeight, width, height);
    }

    public static int bubbleWidth(GuidedTutorial.Bubble bubble, int width) {
        // Width is capped at the screen width minus 4 and never below 1.
        return Math.max(1, Math.min(bubble.widthInGui(), width - 4));
    }

    public static int bubbleHeight(GuidedTutorial.Bubble bubble, int lineCount, int height) {
        // Without an authored height the bubble is 70 pixels of chrome plus one row per line,
        // counting at least one line, so 5 lines give 120.
        int requested = bubble.heightInGui() != null
            ? bubble.heightInGui()
            : 38 + 32 + Math.max(1, lineCount) * BUBBLE_LINE;
        // The height stays at least 80 and at most height - 4; on screens under 84 pixels high the
        // 80 floor wins.
        return Math.clamp(requested, 80, Math.max(80, height - 4));
    }

    public static void panel(GuiGraphics graphics, TutorialRegion region, Style style) {
        // Border color fills the whole region, and the panel inset by 1 pixel leaves a 1-pixel
        // frame.
        graphics.fill(region.x(), region.y(), region.right(), region.bottom(), style.border());
        graphics.fill(region.x() + 1, region.y() + 1, region.right() - 1, region.bottom() - 1, style.panel());
    }

    public static List<String> lines(Font font, String text, int width) {
        // Wrap width never drops below 20 pixels.
        return InlineTextArea.wrapText(font, text, Math.max(20, width));
    }

    /**
     * Bubble geometry with its plain and formatted body lines; the two lists are index-aligned,
     * and shownLines is how many body rows fit.
     */
    public record BubbleLayout(
            TutorialRegion bubble,
            TutorialRegion title,
            TutorialRegion body,
            List<String> lines,
            int shownLines,
            int hintY,
            int buttonY,
            int buttonWidth,
            List<MarkdownText.Line> formattedLines
    ) {
        public BubbleLayout {
            // List.copyOf stores unmodifiable copies and rejects null lists or null elements.
            lines = List.copyOf(lines);
            formattedLines = List.copyOf(formattedLines);
        }

        public BubbleLayout(
                TutorialRegion bubble,
                TutorialRegion title,
                TutorialRegion body,
                List<String> lines,
                int shownLines,
                int hintY,
                int buttonY,
                int buttonWidth
        ) {
            // For plain text the formatted lines are built from the strings, so both lists stay
            // index-aligned.
            this(bubble, title, body, lines, shownLines, hintY, buttonY, buttonWidth, plainLines(lines));
        }

        public int maxScroll() {
            // Lines beyond the visible rows; 12 lines with 5 shown allow scrolling up to 7.
            return Math.max(0, lines.size() - shownLines);
        }
    }

    public record BubbleButtons(
            TutorialRegion back,
            TutorialRegion skip,
            TutorialRegion next
    ) {}

    public static BubbleLayout layoutBubble(
            Font font,
            GuidedTutorial.Step step,
            TutorialRegion anchor,
            String counter,
            boolean hint,
            int width,
            int height,
            int left,
            int top
    ) {
        return layoutBubble(font, step, anchor, counter, hint, width, height, left, top, null, null);
    }

    public static BubbleLayout layoutBubble(
            Font font,
            GuidedTutorial.Step step,
            TutorialRegion anchor,
            String counter,
            boolean hint,
            int width,
            int height,
            int left,
            int top,
            Integer guiWidth,
            Integer guiHeight
    ) {
        return layoutBubble(font, step, anchor, counter, hint, width, height, left, top,
            guiWidth, guiHeight, false);
    }

    public static BubbleLayout layoutBubble(
            Font font,
            GuidedTutorial.Step step,
            TutorialRegion anchor,
            String counter,
            boolean hint,
            int width,
            int height,
            int left,
            int top,
        Integer guiWidth,
        Integer guiHeight,
        boolean sourceText
    ) {
        // A GUI size override replaces the authored bubble size when guiWidth is given; guiHeight
        // may still be null.
        GuidedTutorial.Bubble bubble = guiWidth == null
            ? step.bubble()
            : step.bubble().withGuiSize(guiWidth, guiHeight);
        int bw = bubbleWidth(bubble, width);
        // sourceText wraps the raw body without markdown; both paths wrap to the bubble width
        // minus 20.
        List<MarkdownText.Line> formatted = sourceText
            ? plainLines(lines(font, step.body(), bw - 20))
            : MarkdownText.layout(font, step.body(), bw - 20);
        // Plain strings come from the formatted lines so both lists have the same count.
        List<String> lines = formatted.stream().map(MarkdownText.Line::plainText).toList();
        // Same 70-pixel chrome that bubbleHeight adds, so shown matches the requested line count.
        int chrome = 38 + 32;
        int bh = bubbleHeight(bubble, lines.size(), height);
        // A bubble 120 high shows (120 - 70) / 10 = 5 lines, and always at least one.
        int shown = Math.max(1, (bh - chrome) / BUBBLE_LINE);
        // A non-negative left is a caller-supplied position, clamped with the same 2-pixel margin
        // as fit; a negative left falls back to place.
        TutorialRegion region = left >= 0
            ? new TutorialRegion(
            Math.clamp(left, 2, Math.max(2, width - bw - 2)),
            Math.clamp(top, 2, Math.max(2, height - bh - 2)),
            bw,
            bh)
            : place(bubble, anchor, bw, bh, width, height);
        int x = region.x();
        int y = region.y();
        // Title width leaves room for the right-aligned counter plus padding, and is never below
        // 10.
        int max = Math.max(10, bw - 24 - font.width(counter));
        // Rows from the top: title at 7, progress bar at 19, body from 26, hint just below the
        // visible body, buttons 22 pixels above the bottom.
        TutorialRegion title = new TutorialRegion(x + 9, y + 7, max, 9);
        TutorialRegion body = new TutorialRegion(x + 9, y + 26, bw - 18, shown * BUBBLE_LINE);
        // Button width is a third of the inner width less gaps, at least 44; a 200-wide bubble
        // gives 56.
        return new BubbleLayout(region, title, body, lines, shown, y + 30 + shown * BUBBLE_LINE,
                region.bottom() - 22, Math.max(44, (bw - 32) / 3), formatted);
    }

    public static boolean resizeHandle(TutorialRegion bubble, double x, double y) {
        // The handle is the bottom-right 8x8 square, excluding the right and bottom edges; a null
        // bubble never matches.
        return bubble != null
                && x >= bubble.right() - 8
                && x < bubble.right()
                && y >= bubble.bottom() - 8
                && y < bubble.bottom();
    }

    public static void resizeGrip(
            GuiGraphics graphics,
            TutorialRegion bubble,
            Style style,
            int mouseX,
            int mouseY,
            boolean resizing
    ) {
        // The grip brightens while resizing or when the mouse is over the handle.
        int color = resizing || resizeHandle(bubble, mouseX, mouseY)
            ? style.text()
            : style.muted();
        // Draws 1-pixel dots 2 pixels apart: three along the bottom row going left and two going
        // up from the corner dot, forming an L.
        for (int idx = 0; idx < 3; idx++) {
            int x = bubble.right() - 3 - idx * 2;
            int y = bubble.bottom() - 3;
            graphics.fill(x, y, x + 1, y + 1, color);
            if (idx > 0) {
                graphics.fill(bubble.right() - 3, y - idx * 2,
                    bubble.right() - 2, y - idx * 2 + 1, color);
            }
        }
    }

    public static void drawBubble(
            GuiGraphics graphics,
            Font font,
            BubbleLayout layout,
            Style style,
            String title,
            String counter,
            double progress,
            int scroll,
            String hint,
            boolean hintAccent,
            boolean drawTitle,
            boolean drawBody
    ) {
        TutorialRegion bubble = layout.bubble();
        int x = bubble.x();
        int y = bubble.y();
        int bw = bubble.width();
        panel(graphics, bubble, style);
        // The counter is right-aligned 8 pixels from the bubble's right edge on the title row.
        graphics.drawString(font, counter, x + bw - 8 - font.width(counter),
            y + 7, style.muted(), false);
        if (drawTitle) {
            // The title goes through markdown layout at the title width and only its first wrapped
            // line is drawn.
            MarkdownText.Line heading = MarkdownText.layout(
                    font,
                    title,
                    layout.title().width()).getFirst();
            graphics.drawString(font, heading.text(), layout.title().x(), layout.title().y(),
                    style.title(), false);
        }
        // A 1-pixel progress track in border color, overdrawn in title color up to the clamped
        // progress; 0.5 on a 200-wide bubble fills 91 of 182 pixels.
        int barWidth = bw - 18;
        graphics.fill(x + 9, y + 19, x + 9 + barWidth, y + 20, style.border());
        graphics.fill(x + 9, y + 19, x + 9 + (int) Math.round(barWidth * Math.clamp(progress, 0.0, 1.0)),
            y + 20, style.title());
        if (drawBody) {
            // Scroll is clamped so start plus the shown rows never runs past the last line.
            int start = Math.clamp(scroll, 0, layout.maxScroll());
            // The scissor keeps body text inside the body box; the finally block disables it even
            // if drawing throws.
            graphics.enableScissor(layout.body().x(), layout.body().y(),
                    layout.body().right(), layout.body().bottom());
            try {
                // Stops at the visible row count or the end of the lines, whichever comes first.
                for (int idx = 0; idx < layout.shownLines()
                        && start + idx < layout.formattedLines().size(); idx++) {
                    MarkdownText.Line line = layout.formattedLines().get(start + idx);
                    graphics.drawString(font, line.text(), layout.body().x() + line.indent(),
                        layout.body().y() + idx * BUBBLE_LINE,
                        style.text(), false);
                }
                // When scrolling is possible, a marker on the last visible row shows v while more
                // lines lie below and ^ at the end.
                if (layout.maxScroll() > 0) {
                    graphics.drawString(font, start < layout.maxScroll() ? "v" : "^", x + bw - 12,
                     layout.body().y() + (layout.shownLines() - 1) * BUBBLE_LINE, style.muted(), false);
                }
            } finally {
                graphics.disableScissor();
            }
        }
        if (hint != null && !hint.isEmpty()) {
            // The hint is cut to the inner width rather than wrapped.
            graphics.drawString(font, font.plainSubstrByWidth(hint, bw - 18),
                    x + 9, layout.hintY(), hintAccent ? style.title() : style.muted(), false);
        }
    }

    public static BubbleButtons drawButtons(
            GuiGraphics graphics,
            Font font,
            BubbleLayout layout,
            Style style,
            boolean back,
            String next,
            boolean nextEnabled,
            int mouseX,
            int mouseY
    ) {
        TutorialRegion bubble = layout.bubble();
        // Back sits at the left when present, Skip follows it or takes its place, and Next is
        // right-aligned.
        int bw = layout.buttonWidth();
        int y = layout.buttonY();
        int x = bubble.x() + 9;
        // Hover is tested on the same 16-pixel box that button returns; a null region means that
        // button was not drawn.
        TutorialRegion backRegion = back
                ? button(graphics, font, "Back", x, y, bw, true,
                new TutorialRegion(x, y, bw, 16).contains(mouseX, mouseY), style)
                : null;
        int skipX = x + (back ? bw + 6 : 0);
        TutorialRegion skipRegion = button(graphics, font, "Skip", skipX, y, bw, true,
                new TutorialRegion(skipX, y, bw, 16).contains(mouseX, mouseY), style);
        int nextX = bubble.right() - 9 - bw;
        // A null label hides Next, leaving its region null.
        TutorialRegion nextRegion = next == null
                ? null
                : button(graphics, font, next, nextX, y, bw, nextEnabled,
                new TutorialRegion(nextX, y, bw, 16).contains(mouseX, mouseY), style);
        return new BubbleButtons(backRegion, skipRegion, nextRegion);
    }

    public static TutorialRegion button(
            GuiGraphics graphics,
            Font font,
            String label,
            int x,
            int y,
            int width,
            boolean enabled,
            boolean hovered,
            Style style
    ) {
        TutorialRegion region = new TutorialRegion(x, y, width, 16);
        // Only an enabled, hovered button gets the title-colored frame and a blended fill.
        graphics.fill(x, y, x + width, y + 16, enabled && hovered ? style.title() : style.border());
        graphics.fill(x + 1, y + 1, x + width - 1, y + 15,
                enabled && hovered ? mix(style.panel(), style.title()) : style.panel());
        // Disabled labels are drawn in the border color.
        graphics.drawCenteredString(font, label, x + width / 2, y + 4,
                enabled ? style.text() : style.border());
        return region;
    }

    /** Wrap plain strings as unformatted, unindented lines. */
    private static List<MarkdownText.Line> plainLines(List<String> lines) {
        // Each string becomes an unstyled line with indent 0.
        return lines.stream()
                .map(line -> new MarkdownText.Line(
                        FormattedCharSequence.forward(line, net.minecraft.network.chat.Style.EMPTY), 0))
                .toList();
    }

    private static int mix(int from, int to) {
        // Each channel is a 3:1 weighted average leaning toward from, and the result is fully
        // opaque; channels 0x11 and 0xC6 give (51 + 198) / 4 = 62.
        int r = ((from >> 16 & 0xFF) * 3 + (to >> 16 & 0xFF)) / 4;
        int g = ((from >> 8 & 0xFF) * 3 + (to >> 8 & 0xFF)) / 4;
        int blue = ((from & 0xFF) * 3 + (to & 0xFF)) / 4;
        return 0xFF000000 | r << 16 | g << 8 | blue;
    }

    private static TutorialRegion fit(int x, int y, int w, int h, int width, int height) {
        // Keeps a 2-pixel margin from every edge; a region larger than the screen gets an upper
        // bound of 2 from Math.max, so it is pinned at 2 instead of making clamp fail.
        return new TutorialRegion(
                Math.clamp(x, 2, Math.max(2, width - w - 2)),
                Math.clamp(y, 2, Math.max(2, height - h - 2)),
                w,
                h);
    }
}
