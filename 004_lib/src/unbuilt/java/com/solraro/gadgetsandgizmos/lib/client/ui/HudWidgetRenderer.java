/*
 * Draws HUD widgets through a Canvas so that the same drawing code can target a GUI GuiGraphics
 * context or world vertex buffers. A caller first applies transform so that widget-local (0,0) is
 * the element's top-left corner. It then calls draw, dropdown, wrappedText or placeholder with
 * local sizes. HudControlRenderer and HudDropdownRenderer draw the shapes and return the rectangle
 * the label goes in, and label then fits and scales the text into that rectangle. The surface
 * canvas shares the render types in SurfaceTypes, which caches one render type per texture.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiNineSlice;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.client.render.StyledText;
import com.solraro.gadgetsandgizmos.lib.display.DisplayWidgetProjection;
import com.solraro.gadgetsandgizmos.lib.display.HudStyleCatalog;
import com.solraro.gadgetsandgizmos.lib.display.WidgetElementLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Draws styled HUD widgets onto a canvas, either in a GUI or on a world surface.
 */
public final class HudWidgetRenderer {
    private HudWidgetRenderer() {}

    /**
     * Adds scaled text drawing to the quad and texture operations inherited from the two parent
     * interfaces.
     */
    public interface Canvas extends HudControlRenderer.Canvas, GuiNineSlice.Painter {
        void text(Component text, double x, double y, float scale, int color);
    }

    /** Visual style for one widget. */
    public record Style(HudControlRenderer.Palette palette, double fontSize, String fontStyle, int textColor,
                        HudStyleCatalog.ControlStyle control, HudStyleCatalog.ProgressStyle progress,
                        boolean checkbox, GuiNineSlice textInput) {
        /**
         * Multiplies only the length-like values (border width, radius, palette scale, font size);
         * colors, font style, presets and the text input nine-slice are kept as they are. For
         * example, factor 0.5 turns fontSize 12 and borderWidth 2 into 6 and 1.
         */
        public Style scaled(double factor) {
            HudControlRenderer.Palette source = palette;
            return new Style(new HudControlRenderer.Palette(source.background(), source.accent(), source.gradient(),
                    source.track(), source.border(), source.borderWidth() * factor, source.radius() * factor,
                    source.scale() * factor), fontSize * factor, fontStyle, textColor, control, progress,
                    checkbox, textInput);
        }
    }

    /**
     * Rotation and scale pivot on the bounds center: translate to the center, rotate, scale, then
     * translate back by half the size. With bounds x 10, y 20, w 40, h 10 and scale 2, local
     * (20,5) lands at (30,25), and the widget covers 80 by 20 around that point.
     */
    public static void transform(PoseStack poses, WidgetElementLayout.Element element) {
        DisplayWidgetProjection.Bounds bounds = element.bounds();
        poses.translate(bounds.x() + bounds.width() * 0.5, bounds.y() + bounds.height() * 0.5, 0);
        poses.mulPose(Axis.ZP.rotationDegrees((float) element.rotation()));
        poses.scale((float) element.scale(), (float) element.scale(), 1);
        poses.translate(-bounds.width() * 0.5, -bounds.height() * 0.5, 0);
    }

    /**
     * The type string picks the shape, and unknown types fall through to plain left-aligned text;
     * pressed only affects button and toggle, and active also affects the slider.
     */
    public static void draw(Canvas canvas, Font font, String type, Style style, int width, int height,
                            String text, double value, boolean pressed, boolean active) {
        // A non-positive size draws nothing, and a null text is treated as empty so that the label
        // defaults below can apply.
        if (width <= 0 || height <= 0) return;
        String label = text == null ? "" : text;
        HudControlRenderer.Rect bounds = new HudControlRenderer.Rect(0, 0, width, height);
        HudControlRenderer.Palette source = style.palette();
        switch (type) {
            case "box" -> HudControlRenderer.panel(canvas, bounds, source);
            // Button, toggle and progress draw their shape first and label the rectangle the shape
            // call returns; centered labels are also height-capped in label.
            case "button" -> label(canvas, font, style,
                    HudControlRenderer.button(canvas, bounds, source, style.control(), pressed, active),
                    label.isEmpty() ? "Button" : label, true);
            case "toggle" -> label(canvas, font, style,
                    HudControlRenderer.toggle(canvas, bounds, source, style.control(), pressed, active, style.checkbox()),
                    label.isEmpty() ? "Toggle" : label, false);
            case "slider" -> HudControlRenderer.slider(canvas, bounds, source, style.control(), value, active);
            case "progress" -> label(canvas, font, style,
                    HudControlRenderer.progress(canvas, bounds, source, style.progress(), value),
                    label.isEmpty() ? Math.round(value * 100) + "%" : label, true);
            case "text_input" -> {
                if (style.textInput() != null) {
                    style.textInput().paint(canvas, 0, 0, width, height, 1);
                } else {
                    HudControlRenderer.panel(canvas, bounds, source);
                }
                // Keeps a 9-pixel strip at the bottom and draws the label only if the rounded font
                // size fits above it, centering it from a top offset of 5. For height 30 and
                // fontSize 8, footer is 21 and the text top is 5 + 13/2 = 11.
                int footer = height - 9;
                int textHeight = Math.max(1, (int) Math.round(style.fontSize()));
                if (textHeight <= footer) {
                    label(canvas, font, style,
                            new HudControlRenderer.Rect(4, 5 + (footer - textHeight) / 2, Math.max(0, width - 16), footer),
                            label.isEmpty() ? "Enter text" : label, false, false);
                }
            }
            default -> label(canvas, font, style, bounds, label, false, false);
        }
    }

    public static void dropdown(Canvas canvas, Font font, Style style, int width, int height, String text,
                                HudStyleCatalog.DropdownStyle preset, boolean open, boolean active) {
        if (width <= 0 || height <= 0) return;
        // Shrinks the label style when the control is shorter than the font; the factor is height
        // / fontSize capped at 1, with fontSize floored at 0.05. For example, height 10 and
        // fontSize 16 give 0.625, while the dropdown shape keeps the unscaled palette.
        Style scaled = style.scaled(Math.min(1, height / Math.max(0.05, style.fontSize())));
        HudControlRenderer.Rect bounds = HudDropdownRenderer.control(canvas,
                new HudControlRenderer.Rect(0, 0, width, height), style.palette(), preset, open, active);
        label(canvas, font, scaled, bounds, text, false);
    }

    public static void wrappedText(Canvas canvas, Font font, Style style, HudControlRenderer.Rect bounds, String text) {
        if (text == null || text.isBlank() || bounds.width() <= 0 || bounds.height() <= 0) return;
        // The scale turns the pixel fontSize into a multiple of the font's line height, never
        // below 0.05.
        float scale = (float) Math.max(0.05, style.fontSize() / font.lineHeight);
        double y = bounds.y();
        double step = font.lineHeight * scale;
        // The wrap width is divided by scale because StyledText wraps in unscaled font units.
        for (Component line : StyledText.wrap(font, text, style.fontStyle(),
                Math.max(1, (int) Math.floor(bounds.width() / scale)))) {
            // Stops before a line would cross the bottom, with 0.01 absorbing rounding. At scale
            // 1.5 with line height 9, each step is 13.5, so a 40-high box fits two lines (27) but
            // not a third (40.5).
            if (y + step > bounds.bottom() + 0.01) break;
            canvas.text(line, bounds.x(), y, scale, style.textColor());
            y += step;
        }
    }

    /**
     * Defaults to vertical centering, which draw turns off only for the text input and default
     * cases.
     */
    private static void label(Canvas canvas, Font font, Style style, HudControlRenderer.Rect bounds, String text,
                              boolean centered) {
        label(canvas, font, style, bounds, text, centered, true);
    }

    private static void label(Canvas canvas, Font font, Style style, HudControlRenderer.Rect bounds, String text,
                              boolean centered, boolean vertical) {
        if (text.isBlank() || bounds.width() <= 0 || bounds.height() <= 0) return;
        float scale = (float) Math.max(0.05, style.fontSize() / font.lineHeight);
        // Centered labels are also capped so that one line fits the bounds' height.
        if (centered) scale = (float) Math.min(scale, bounds.height() / font.lineHeight);
        // Fits in unscaled units, so the pixel width is divided by scale; if nothing fits, the
        // next line returns without drawing.
        Component value = StyledText.fit(font, text, style.fontStyle(), Math.max(1, (int) Math.floor(bounds.width() / scale)));
        if (value.getString().isEmpty()) return;
        // Centering uses the fitted text's width times scale.
        double x = bounds.x() + (centered ? (bounds.width() - font.width(value) * scale) / 2 : 0);
        // Text taller than the bounds is pinned to the top rather than given a negative offset.
        double y = bounds.y() + (vertical ? Math.max(0, (bounds.height() - font.lineHeight * scale) / 2) : 0);
        canvas.text(value, x, y, scale, style.textColor());
    }

    public static void placeholder(Canvas canvas, Font font, String input, int width, int height) {
        // Fills the whole area with a fixed color; the input text is drawn at scale 1 with a
        // 4-pixel inset only when both sides exceed 8.
        canvas.quad(0, 0, 0, height, width, height, width, 0, 0x66374756, 0);
        if (width <= 8 || height <= 8) return;
        canvas.text(StyledText.fit(font, input, "regular", width - 8), 4, 4, 1, -1);
    }

    /** Canvas that draws into a GUI graphics context. */
    public static Canvas gui(GuiGraphics graphics, Font font) {
        HudControlRenderer.Canvas shapes = HudControlRenderer.gui(graphics);
        return new Canvas() {
            @Override
            public void quad(double x1, double y1, double x2, double y2,
                             double x3, double y3, double x4, double y4,
                             int color, int layerOffset) {
                shapes.quad(x1, y1, x2, y2, x3, y3, x4, y4, color, layerOffset);
            }

            @Override
            public void draw(GuiTextureRegion region, int x, int y, int width, int height) {
                // Flushes the batched geometry first so that the pending shapes are not drawn
                // under the changed blend state.
                graphics.flush();
                RenderSystem.enableBlend();
                // Separate alpha factors blend the region's alpha over the existing alpha instead
                // of scaling it by source alpha.
                RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                        GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                try { region.draw(graphics, x, y, width, height); }
                finally {
                    // The finally block restores default blending even if region.draw throws.
                    RenderSystem.defaultBlendFunc();
                    RenderSystem.disableBlend();
                }
            }

            @Override
            public void text(Component line, double x, double y, float scale, int color) {
                // Push and pop keep the translate and scale confined to this string; the z of 1
                // places the text one unit in front of shapes at the same pose.
                graphics.pose().pushPose();
                try {
                    graphics.pose().translate(x, y, 1);
                    graphics.pose().scale(scale, scale, 1);
                    graphics.drawString(font, line, 0, 0, color, false);
                } finally { graphics.pose().popPose(); }
            }
        };
    }

    /** Canvas that draws into world buffers; quads are offset per layer, text sits at its own depth. */
    public static Canvas surface(
            PoseStack poses, MultiBufferSource buffers, Font font, float z, float layer, float textLayer,
            int light) {
        return new Canvas() {
            @Override
            public void quad(double x1, double y1, double x2, double y2,
                             double x3, double y3, double x4, double y4,
                             int color, int layerOffset) {
                // Every colored quad goes into the shared COLOR type; depth is z + layerOffset *
                // layer, so z 0.01, layer 0.001 and offset 2 give 0.012. The four vertices form
                // one QUADS primitive in the order given.
                VertexConsumer consumer = buffers.getBuffer(SurfaceTypes.COLOR);
                Matrix4f matrix = poses.last().pose();
                float depth = z + layerOffset * layer;
                consumer.addVertex(matrix, (float) x1, (float) y1, depth).setColor(color);
                consumer.addVertex(matrix, (float) x2, (float) y2, depth).setColor(color);
                consumer.addVertex(matrix, (float) x3, (float) y3, depth).setColor(color);
                consumer.addVertex(matrix, (float) x4, (float) y4, depth).setColor(color);
            }

            @Override
            public void draw(GuiTextureRegion region, int x, int y, int width, int height) {
                // UVs are texel coordinates divided by the texture size; u 16 and width 32 in a
                // 256-wide texture give 0.0625 to 0.1875. Textured quads sit at z with no layer
                // offset.
                if (width <= 0 || height <= 0) return;
                VertexConsumer consumer = buffers.getBuffer(SurfaceTypes.texture(region.texture()));
                Matrix4f matrix = poses.last().pose();
                float u0 = (float) region.u() / region.textureWidth();
                float v0 = (float) region.v() / region.textureHeight();
                float u1 = (float) (region.u() + region.width()) / region.textureWidth();
                float v1 = (float) (region.v() + region.height()) / region.textureHeight();
                consumer.addVertex(matrix, x, y, z).setUv(u0, v0);
                consumer.addVertex(matrix, x, y + height, z).setUv(u0, v1);
                consumer.addVertex(matrix, x + width, y + height, z).setUv(u1, v1);
                consumer.addVertex(matrix, x + width, y, z).setUv(u1, v0);
            }

            @Override
            public void text(Component line, double x, double y, float scale, int color) {
                // Copies the pose matrix so that translate and scale leave the PoseStack
                // untouched; text depth comes from textLayer, independent of z.
                Matrix4f matrix = new Matrix4f(poses.last().pose())
                        .translate((float) x, (float) y, textLayer)
                        .scale(scale, scale, 1);
                font.drawInBatch(line, 0, 0, color, false, matrix, buffers, Font.DisplayMode.NORMAL, 0, light);
            }
        };
    }

    /**
     * Extends RenderStateShard only to reach its protected shard constants; the private
     * constructor is never called.
     */
    private static final class SurfaceTypes extends RenderStateShard {
        private SurfaceTypes() {
            super("gadgetsngizmos_widget", () -> {}, () -> {});
        }

        /**
         * Translucent position-color quads with no culling, so both sides of a surface show, and a
         * LEQUAL depth test.
         */
        private static final RenderType COLOR = RenderType.create(
                "gadgetsngizmos_widget_color",
                DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS,
                1536,
                false,
                false,
                RenderType.CompositeState.builder()
                        .setShaderState(POSITION_COLOR_SHADER)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .createCompositeState(false));

        /**
         * One RenderType per texture location, created on first use and reused; entries are never
         * removed.
         */
        private static final Map<ResourceLocation, RenderType> TEXTURES = new HashMap<>();

        private static RenderType texture(ResourceLocation location) {
            return TEXTURES.computeIfAbsent(location, key -> RenderType.create(
                    "gadgetsngizmos_widget_texture",
                    DefaultVertexFormat.POSITION_TEX,
                    VertexFormat.Mode.QUADS,
                    1536,
                    false,
                    false,
                    RenderType.CompositeState.builder()
                            .setShaderState(POSITION_TEX_SHADER)
                            .setTextureState(new TextureStateShard(key, false, false))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(LEQUAL_DEPTH_TEST)
                            .createCompositeState(false)));
        }
    }
}
