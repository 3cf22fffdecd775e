/*
 * Collects the screen-space regions and text values that draw code marks while a capture is
 * running, for use as tutorial targets. capture() pushes a frame with a key prefix, runs the draw
 * and pops the frame again. mark() and markText() write into every frame currently on the shared
 * static stack, and outside any capture they do nothing.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialRegion;
import com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialRenderTargets;
import com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialTargets;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

/** Converts existing screen draws into tutorial coordinates without changing their layout logic. */
public final class UiRegions {
    private record Frame(String prefix, Map<String, TutorialRegion> regions, Map<String, String> texts) {}
    /** Regions and texts marked while one draw was being captured. */
    public record Recording(Map<String, TutorialRegion> regions, Map<String, String> texts) {
        public static final Recording EMPTY = new Recording(Map.of(), Map.of());
    }
    private static final ArrayDeque<Frame> FRAMES = new ArrayDeque<>();

    private UiRegions() {}

    public static Map<String, TutorialRegion> record(String prefix, Runnable draw) {
        return capture(prefix, draw).regions();
    }

    public static Recording capture(String prefix, Runnable draw) {
        Frame frame = new Frame(prefix, new LinkedHashMap<>(), new LinkedHashMap<>());
        FRAMES.push(frame);
        // The frame is popped in finally, so a draw that throws does not leave a stale frame that
        // would keep recording.
        try { draw.run(); } finally { FRAMES.pop(); }
        return new Recording(frame.regions(), frame.texts());
    }

    public static boolean recording() { return !FRAMES.isEmpty(); }

    public static void mark(GuiGraphics gfx, String name, double x, double y,
            double width, double height) {
        // Regions with zero or negative width or height are skipped.
        if (FRAMES.isEmpty() || width <= 0 || height <= 0) return;
        Frame frame = FRAMES.peek();
        // Prefix modal with name cancel gives the key modal/cancel, and a null or empty name keys
        // the region under the prefix alone.
        String key = name == null || name.isEmpty() ? frame.prefix() : (frame.prefix() + "/" + name);
        TutorialRegion region = TutorialRenderTargets.transformed(gfx.pose().last().pose(),
                x, y, width, height);
        // Nested captures all receive the region under the innermost prefix, and the first region
        // marked for a key is the one kept.
        for (Frame candidate : FRAMES) candidate.regions().putIfAbsent(key, region);
        // Also register the region as a named tutorial target under the same key.
        TutorialRenderTargets.named(key, region);
    }

    public static void markText(GuiGraphics gfx, String name, double x, double y,
            double width, double height, String value) {
        if (FRAMES.isEmpty()) return;
        // Texts are stored even when mark skips a zero-sized region; put means the latest value
        // for a key wins, and null is stored as an empty string.
        mark(gfx, name, x, y, width, height);
        Frame frame = FRAMES.peek();
        String key = name == null || name.isEmpty() ? frame.prefix() : frame.prefix() + "/" + name;
        for (Frame candidate : FRAMES) candidate.texts().put(key, value == null ? "" : value);
    }

    public static String slug(String value) { return TutorialTargets.slug(value); }
}
