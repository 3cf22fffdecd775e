/*
 * Keeps the latest graph profile together with the node display names, and turns them into
 * per-node timing labels, colors and a scrolling panel sorted by cost. update and nodes both
 * rebuild the derived labels and row order, so either can change first. A toggle strip switches
 * between runtime and simulated profiling, and a switch drops the current samples. render writes
 * maximumScroll, which scroll then clamps against.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.graph.GraphProfile;
import com.solraro.gadgetsandgizmos.lib.graph.GraphProfileFormat;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class GraphProfilerPanel {
    private GraphProfile profile = GraphProfile.EMPTY;
    /**
     * Node id to display name, as last given to nodes. It sets which rows appear and breaks ties
     * in sorting.
     */
    private Map<String, String> names = Map.of();
    private List<String> rows = List.of();
    /**
     * Average per-call time text, only for nodes that have had at least one call.
     */
    private Map<String, String> labels = Map.of();
    private boolean simulated;
    /**
     * maximumScroll is only recomputed in render, so scrolling before the first render is held at
     * 0.
     */
    private int scroll, maximumScroll;

    public boolean simulated() {
        return simulated;
    }

    public GraphProfile profile() {
        return profile;
    }

    /**
     * Leaves names and the simulated flag alone, so the row set and the selected mode survive a
     * clear.
     */
    public void clear() {
        profile = GraphProfile.EMPTY;
        labels = Map.of();
        rebuild();
        scroll = 0;
    }
    public String label(String nodeId) { return labels.getOrDefault(nodeId, "— μs"); }
    public int color(String nodeId) {
        GraphProfile.Node node = profile.nodes().get(nodeId);
        // Idle or unknown nodes get a fixed grey. Others take their color from the average time
        // per call.
        return node == null || node.calls() == 0 ? 0xFF9BAABA : GraphProfileFormat.color(node.averageNanos());
    }

    public void update(GraphProfile graphProfile) {
        profile = graphProfile;
        rebuild();
    }
    public void nodes(Map<String, String> labels) {
        // Returns early when the name map is unchanged, so calling this every frame only rebuilds
        // when a name is added, removed or renamed.
        if (names.equals(labels)) return;
        names = new LinkedHashMap<>(labels);
        rebuild();
    }

    private void rebuild() {
        Map<String, String> live = new LinkedHashMap<>();
        profile.nodes().forEach((id, node) -> {
            if (node.calls() > 0) live.put(id, GraphProfileFormat.micros(node.averageNanos()));
        });
        labels = live;
        // Sorts rows by descending average time by negating it. Nodes with no profile entry score
        // 0 and end up after every measured node; equal scores fall back to name order.
        rows = names.keySet().stream().sorted(Comparator.comparingDouble(id -> {
            GraphProfile.Node node = profile.nodes().get(id);
            return node == null ? 0 : -node.averageNanos();
        }).thenComparing(names::get)).toList();
    }

    public boolean click(double mouseX, double mouseY, int left, int top, int width) {
        // Switches between the runtime and simulated profile; a switch discards the current samples.
        if (mouseX < left + 8 || mouseX >= left + width - 8 || mouseY < top + 28 || mouseY >= top + 46) return false;
        // The left half of the strip selects runtime and the right half selects simulated.
        // Clicking the mode that is already active is not consumed.
        boolean selected = mouseX >= left + width / 2;
        if (selected == simulated) return false;
        simulated = selected;
        clear();
        return true;
    }

    public void scroll(double amount) {
        // Moves 30 pixels per wheel event whatever the wheel delta. A positive amount scrolls up,
        // toward the top.
        scroll = Math.clamp(scroll - (int) Math.signum(amount) * 30, 0, maximumScroll);
    }

    public void render(GuiGraphics graphics, Font font, int left, int top, int width, int height,
                       int text, int subtext, int accent) {
        graphics.drawString(font, "Profiler", left + 8, top + 9, text, false);
        int divider = left + width / 2;
        graphics.fill(left + 8, top + 28, divider - 1, top + 46, simulated ? 0x553F5264 : accent);
        graphics.fill(divider + 1, top + 28, left + width - 8, top + 46, simulated ? accent : 0x553F5264);
        graphics.drawCenteredString(font, "Runtime", (left + 8 + divider) / 2, top + 33, text);
        graphics.drawCenteredString(font, "Simulated", (divider + left + width - 8) / 2, top + 33, text);
        // Clips everything below the toggle strip, so scrolled rows never draw over the header.
        graphics.enableScissor(left + 4, top + 50, left + width - 4, top + height - 4);
        String[] samples = {
                "Samples: " + profile.ticks() + " ticks",
                "Graph tick avg: " + GraphProfileFormat.micros(profile.averageNanos()),
                "Graph tick last: " + GraphProfileFormat.micros(profile.lastNanos()),
                "Graph tick peak: " + GraphProfileFormat.micros(profile.maxNanos()),
                "Compiled nodes: " + profile.nodes().size(),
                "Node self avg / peak per call",
                "Green <10, amber <100, red >=100 μs",
                "Wall time includes runtime bookkeeping",
                "Preview reads excluded; idle = no calls"
        };
        // Counts 14 pixels of padding, 16 per summary line, 42 per node row and 18 more for the
        // waiting notice. For example, 9 lines and 5 rows with samples give 14 + 144 + 210 = 368.
        int contentHeight = 14 + samples.length * 16 + rows.size() * 42 + (profile.ticks() == 0 ? 18 : 0);
        maximumScroll = Math.max(0, contentHeight - (height - 50));
        // Clamped here as well, because a shrunken panel or fewer rows can lower maximumScroll
        // below the current scroll.
        scroll = Math.clamp(scroll, 0, maximumScroll);
        int y = top + 56 - scroll;
        for (String sample : samples) {
            graphics.drawString(font, font.plainSubstrByWidth(sample, width - 16), left + 8, y, subtext, false);
            y += 16;
        }
        y += 8;
        if (profile.ticks() == 0) {
            graphics.drawString(font, "Waiting for graph execution", left + 8, y, subtext, false);
            y += 18;
        }
        for (String id : rows) {
            // Only rows that at least partly overlap the clipped area are drawn. Every row still
            // advances y, so the ones after it keep their positions.
            if (y + 40 >= top + 50 && y < top + height) {
                GraphProfile.Node node = profile.nodes().get(id);
                boolean live = node != null && node.calls() > 0;
                graphics.drawString(font, font.plainSubstrByWidth(names.get(id), width - 16), left + 8, y, text, false);
                String stats = live
                        ? GraphProfileFormat.micros(node.averageNanos()) + " / " + GraphProfileFormat.micros(node.maxSelfNanos())
                        : "Idle / unavailable";
                graphics.drawString(font, stats, left + 8, y + 12,
                        live ? GraphProfileFormat.color(node.averageNanos()) : subtext, false);
                if (live) {
                    graphics.drawString(font, "Calls: " + node.calls() + "  incl avg: "
                                    + GraphProfileFormat.micros(node.averageInclusiveNanos()),
                            left + 8, y + 24, subtext, false);
                }
            }
            y += 42;
        }
        graphics.disableScissor();
    }

    /**
     * Draws the panel's icon from the same kind of primitive shapes as the file toolbar icons,
     * within a 15×15 pixel box from (x, y).
     */
    public static void drawIcon(GuiGraphics graphics, int x, int y, int color) {
        graphics.renderOutline(x + 3, y + 4, 10, 10, color);
        graphics.fill(x + 6, y + 1, x + 10, y + 3, color);
        graphics.fill(x + 7, y + 3, x + 9, y + 5, color);
        graphics.fill(x + 12, y + 2, x + 14, y + 4, color);
        graphics.fill(x + 7, y + 6, x + 8, y + 10, color);
        graphics.fill(x + 8, y + 9, x + 11, y + 10, color);
    }
}
