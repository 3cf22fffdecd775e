/*
 * Draws display frames stored as NBT and maps pointer positions onto them, choosing behaviour from
 * the frame's "Format" string. A static registry of renderers, keyed by that format parsed as a
 * resource location, is consulted first; after it come the camera, terminal and plain-lines
 * fallbacks. preview wraps a frame as an inspector preview that applies a capture profile while
 * drawing and turns pointer coordinates into frame coordinates.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.view.ViewFeedRenderer;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneRenderer;
import com.solraro.gadgetsandgizmos.lib.display.SurfaceFit;
import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal;
import com.solraro.gadgetsandgizmos.lib.view.ViewCaptureProfile;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** Extensible UI preview for display frames; registered renderers take precedence over the built-in formats. */
public final class DisplayFramePreview {
    /**
     * Holds one renderer per format id. Entries are only ever added.
     */
    private static final Map<ResourceLocation, Renderer> RENDERERS = new HashMap<>();

    private DisplayFramePreview() {
    }

    @FunctionalInterface
    public interface Renderer {
        void draw(GuiGraphics graphics, Font font, CompoundTag frame, int x, int y, int width, int height);
    }

    /**
     * This rejects null arguments and duplicates; putIfAbsent leaves the first renderer in place
     * before the exception is thrown.
     */
    public static void register(ResourceLocation format, Renderer renderer) {
        Objects.requireNonNull(format);
        Objects.requireNonNull(renderer);
        if (RENDERERS.putIfAbsent(format, renderer) != null) {
            throw new IllegalArgumentException("Duplicate display preview format: " + format);
        }
    }

    /**
     * True for any registered format or one of the three built-in names.
     */
    public static boolean supports(CompoundTag frame) {
        return renderer(frame) != null
                || switch (frame.getString("Format")) {
            case "terminal", "camera", "text" -> true;
            default -> false;
        };
    }

    public static GraphPortInspector.GuiPreview preview(CompoundTag frame) {
        return preview(frame, ViewCaptureProfile.DEFAULT);
    }

    public static GraphPortInspector.GuiPreview preview(CompoundTag frame, ViewCaptureProfile profile) {
        return new GraphPortInspector.GuiPreview() {
            @Override
            public boolean showWithData() {
                // Only camera frames ask to be shown alongside port data.
                return "camera".equals(frame.getString("Format"));
            }

            @Override
            public void draw(GuiGraphics graphics, Font font, GraphPortInspector.Rect bounds) {
                // The capture profile applies only for the duration of this draw.
                ViewSceneRenderer.withProfile(profile, () -> DisplayFramePreview.draw(
                        graphics, font, frame, bounds.x(), bounds.y(), bounds.width(), bounds.height()));
            }

            @Override
            public double[] point(GraphPortInspector.Rect bounds, double x, double y) {
                // The pointer is made relative to the bounds before being mapped into frame space.
                return DisplayFramePreview.point(
                        frame, bounds.width(), bounds.height(), x - bounds.x(), y - bounds.y());
            }
        };
    }

    public static double[] point(CompoundTag frame, int width, int height, double x, double y) {
        // Missing or non-positive sizes count as 1. Terminal frames give their size in cells at 6
        // x 9 px each, so a 40 x 12 terminal maps as 240 x 108.
        int sourceWidth = Math.max(1, frame.getInt("Width"));
        int sourceHeight = Math.max(1, frame.getInt("Height"));
        if ("terminal".equals(frame.getString("Format"))) {
            sourceWidth *= 6;
            sourceHeight *= 9;
        }
        return SurfaceFit.fit(sourceWidth, sourceHeight, width, height, true).point(x, y);
    }

    public static void draw(GuiGraphics graphics, Font font, CompoundTag frame, int x, int y, int width, int height) {
        // Precedence: registered renderer, then camera feed, then terminal, then plain text lines.
        Renderer renderer = renderer(frame);
        if (renderer != null) {
            renderer.draw(graphics, font, frame, x, y, width, height);
            return;
        }
        if ("camera".equals(frame.getString("Format"))) {
            ViewFeedRenderer.draw(graphics, font, ViewReference.fromTag(frame.getCompound("ViewSource")),
                    x, y, width, height);
            return;
        }
        // Any frame that yields a terminal is drawn as one; everything else falls through to the
        // text lines.
        ScriptTerminal terminal = ScriptTerminal.fromDisplayFrame(frame);
        if (terminal != null) {
            TerminalPreview.render(graphics, terminal, x, y, width, height);
            return;
        }
        graphics.fill(x, y, x + width, y + height, 0xFF080808);
        int lineY = y + 4;
        // Tag type 8 is the NBT string tag. Lines are cut to the box width minus 8, spaced
        // lineHeight + 2 apart, and drawing stops once the next line would pass the bottom edge.
        for (Tag line : frame.getList("Lines", 8)) {
            if (lineY + font.lineHeight > y + height) {
                break;
            }
            graphics.drawString(font, font.plainSubstrByWidth(line.getAsString(), Math.max(1, width - 8)),
                    x + 4, lineY, 0xFFFFFFFF, false);
            lineY += font.lineHeight + 2;
        }
    }

    /**
     * A bare name such as terminal parses with the default namespace, so a renderer registered
     * under that id overrides the built-in handling. An unparsable format yields null.
     */
    private static Renderer renderer(CompoundTag frame) {
        ResourceLocation format = ResourceLocation.tryParse(frame.getString("Format"));
        return format == null ? null : RENDERERS.get(format);
    }
}
