/*
 * Draws a ScriptTerminal into either a GUI or a world buffer. It rasterises the whole grid into a
 * cached dynamic texture at 6x9 pixels per cell, stretches that texture over the target area, and
 * overlays a blinking underline cursor. Textures are keyed by the terminal's full visible content
 * and held in a least-recently-used map limited by count and by total pixels; their resource ids
 * are recycled through a free list. Glyph masks come from the computercraft font when that mod is
 * loaded, otherwise from the vanilla font drawn into an offscreen atlas. All shared state is
 * static and is cleared on resource reload and on logout.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.display.SurfaceFit;
import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.joml.Matrix4f;

public final class ScriptTerminalRenderer {
    private static final ResourceLocation WHITE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    private static final ResourceLocation CC_FONT = ResourceLocation.fromNamespaceAndPath("computercraft", "textures/gui/term_font.png");
    // Access-ordered so the first entry is always the least recently used texture.
    private static final Map<Content, Texture> TEXTURES = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Ids of released textures, reused before new sequence-numbered ids are created, so the set of
     * registered names stays bounded.
     */
    private static final ArrayDeque<ResourceLocation> FREE_TEXTURES = new ArrayDeque<>();
    private static final int MAX_TEXTURES = 64;
    /**
     * Cap on the summed width*height of all cached textures; for example, a 51x19 terminal costs
     * 306*171 = 52326 pixels.
     */
    private static final int MAX_PIXELS = 8 * 1024 * 1024;
    /**
     * Per-character coverage masks: 256 entries of 54 values (6x9, row-major, 0-255). They are
     * built lazily when the first texture is created and dropped by clearCache.
     */
    private static int[][] glyphs;
    private static int pixels;
    /**
     * Suffix for newly created texture ids; it only ever increases.
     */
    private static long sequence;

    private ScriptTerminalRenderer() { }

    public static void render(GuiGraphics graphics, ScriptTerminal terminal, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) return;
        Texture texture = texture(terminal);
        // The dark backing fill shows in the bands left over when the fitted terminal does not
        // cover the whole box.
        graphics.fill(x, y, x + width, y + height, 0xFF080808);
        SurfaceFit fit = SurfaceFit.fit(terminal.width() * 6, terminal.height() * 9, width, height, true);
        // The scissor keeps the scaled texture and the cursor inside the given box.
        try (GuiPoseScissor clip = GuiPoseScissor.push(graphics, x, y, x + width, y + height)) {
            PoseStack pose = graphics.pose();
            pose.pushPose();
            try {
                pose.translate(x + fit.x(), y + fit.y(), 0.0);
                pose.scale((float) fit.scaleX(), (float) fit.scaleY(), 1f);
                // Drawn at the texture's native size; the pose scale above maps it to screen
                // pixels.
                graphics.blit(texture.id(), 0, 0, 0f, 0f, texture.width(), texture.height(), texture.width(), texture.height());
                if (cursor(terminal)) {
                    int x0 = terminal.cursorX() * 6;
                    // The +7 puts the cursor on the last two pixel rows of the 9-pixel cell; for
                    // example, cursorY 2 gives rows 25-26.
                    int y0 = terminal.cursorY() * 9 + 7;
                    graphics.fill(x0, y0, x0 + 6, y0 + 2, terminal.cursorArgb());
                }
            } finally {
                pose.popPose();
            }
        }
    }

    /**
     * Buffer variant: draws in pose-local units from the origin, uses z as the base depth, and
     * lets the caller choose whether the aspect ratio is kept.
     */
    public static void render(ScriptTerminal terminal, PoseStack pose, MultiBufferSource buffers, int width, int height, float z, boolean preserveAspect) {
        if (width <= 0 || height <= 0) return;
        Texture texture = texture(terminal);
        SurfaceFit fit = SurfaceFit.fit(terminal.width() * 6, terminal.height() * 9, width, height, preserveAspect);
        pose.pushPose();
        try {
            pose.translate(fit.x(), fit.y(), z);
            pose.scale((float) fit.scaleX(), (float) fit.scaleY(), 1f);
            quad(texture.id(), 0, 0, texture.width(), texture.height(), 0f, 0xFFFFFFFF, pose, buffers);
            if (cursor(terminal)) {
                int x = terminal.cursorX() * 6;
                int y = terminal.cursorY() * 9 + 7;
                // Uses the white texture tinted by the cursor colour; the small z offset keeps it
                // from sharing a depth with the terminal quad.
                quad(WHITE, x, y, x + 6, y + 2, -0.004f, terminal.cursorArgb(), pose, buffers);
            }
        } finally { pose.popPose(); }
    }

    /**
     * Emits one textured quad covering the whole texture (UV 0..1) through the text render type at
     * full brightness, so lighting does not darken it. Vertices run top-left, bottom-left,
     * bottom-right, top-right.
     */
    private static void quad(ResourceLocation texture, float left, float top, float right, float bottom, float z, int color, PoseStack pose, MultiBufferSource buffers) {
        VertexConsumer vertices = buffers.getBuffer(RenderType.text(texture));
        Matrix4f matrix = pose.last().pose();
        vertices.addVertex(matrix, left, top, z).setColor(color).setUv(0f, 0f).setLight(LightTexture.FULL_BRIGHT);
        vertices.addVertex(matrix, left, bottom, z).setColor(color).setUv(0f, 1f).setLight(LightTexture.FULL_BRIGHT);
        vertices.addVertex(matrix, right, bottom, z).setColor(color).setUv(1f, 1f).setLight(LightTexture.FULL_BRIGHT);
        vertices.addVertex(matrix, right, top, z).setColor(color).setUv(1f, 0f).setLight(LightTexture.FULL_BRIGHT);
    }

    public static void clearCache() {
        // Textures must be released on the render thread, so a call from any other thread
        // re-queues itself there and returns at once.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(ScriptTerminalRenderer::clearCache);
            return;
        }
        TEXTURES.values().forEach(texture -> {
            Minecraft.getInstance().getTextureManager().release(texture.id());
            // Ids go to the free list so that later textures reuse them instead of creating new
            // names.
            FREE_TEXTURES.addLast(texture.id());
        });
        TEXTURES.clear();
        pixels = 0;
        // Glyphs are rebuilt on next use, which picks up any font change brought by a resource
        // reload.
        glyphs = null;
    }

    /**
     * Returns the cached texture for the terminal's current content, or builds one. The record key
     * compares every list by value, so any change to text, colours or palette yields a new
     * texture, while an unchanged frame hits the cache and refreshes its recency.
     */
    private static Texture texture(ScriptTerminal terminal) {
        Content content = new Content(
            terminal.width(), terminal.height(), terminal.text(), terminal.foreground(), terminal.background(),
            terminal.palette(), terminal.foregroundHex(), terminal.backgroundHex());
        Texture cached = TEXTURES.get(content);
        if (cached != null) return cached;
        if (glyphs == null) glyphs = glyphs();
        int width = terminal.width() * 6, height = terminal.height() * 9;
        // Evict least recently used textures until the new one fits the budget.
        while (!TEXTURES.isEmpty() && (TEXTURES.size() >= MAX_TEXTURES || pixels + width * height > MAX_PIXELS)) {
            // Removing the iterator's first entry drops the least recently used texture.
            var oldest = TEXTURES.entrySet().iterator(); var entry = oldest.next(); oldest.remove();
            pixels -= entry.getValue().width() * entry.getValue().height();
            Minecraft.getInstance().getTextureManager().release(entry.getValue().id());
            FREE_TEXTURES.addLast(entry.getValue().id());
        }
        // The raster is read row-major, so idx walks it in the same order as the nested loops.
        int[] raster = TerminalRaster.pixels(terminal, glyphs);
        NativeImage image = new NativeImage(width, height, false);
        int idx = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setPixelRGBA(x, y, raster[idx++]);
        }
        // Nearest filtering without mipmaps keeps glyph edges sharp when the small texture is
        // scaled up.
        DynamicTexture dynamic = new DynamicTexture(image); dynamic.setFilter(false, false);
        ResourceLocation id = FREE_TEXTURES.isEmpty()
            ? ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "terminal/cache_" + (sequence++))
            : FREE_TEXTURES.removeFirst();
        Minecraft.getInstance().getTextureManager().register(id, dynamic);
        Texture texture = new Texture(id, width, height); TEXTURES.put(content, texture);
        pixels += width * height;
        return texture;
    }

    /**
     * Builds coverage masks indexed as [char][y*6+x].
     */
    private static int[][] glyphs() {
        int[][] masks = new int[256][54];
        if (ModList.get().isLoaded("computercraft")) {
            try (InputStream stream = Minecraft.getInstance().getResourceManager().open(CC_FONT);
                 NativeImage image = NativeImage.read(stream)) {
                for (int ch = 0; ch < 256; ch++) for (int y = 0; y < 9; y++) for (int x = 0; x < 6; x++)
                    masks[ch][y * 6 + x] = image.getPixelRGBA(1 + ch % 16 * 8 + x, 1 + ch / 16 * 11 + y) >>> 24;
                return masks;
            } catch (IOException ex) { throw new IllegalStateException("Cannot read the native terminal font", ex); }
        }
        ResourceLocation atlas = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "terminal/glyph_atlas");
        try (FramebufferGuiRenderer target = new FramebufferGuiRenderer(atlas)) {
            // Fallback path: draws each vanilla-font character white on black into a 96x144 atlas
            // of 16x16 cells, each 6x9 pixels.
            target.render(96, 144, 96, 144, graphics -> {
                graphics.fill(0, 0, 96, 144, 0xFF000000);
                Font font = Minecraft.getInstance().font;
                for (int ch = 1; ch < 256; ch++) {
                    // Space is skipped and stays blank; the range 128-159 is filled in as block
                    // graphics below.
                    if (ch == ' ' || ch >= 128 && ch <= 159) continue;
                    String text = String.valueOf((char) ch); int x = ch % 16 * 6; int y = ch / 16 * 9;
                    graphics.enableScissor(x, y, x + 6, y + 9); graphics.pose().pushPose();
                    // Glyphs wider than 6 pixels are squeezed horizontally to fit; a width of 8
                    // scales by 0.75. The scissor clips anything that still overflows.
                    graphics.pose().translate(x, y, 0f); graphics.pose().scale(Math.min(1f, 6f / Math.max(1, font.width(text))), 1f, 1f);
                    graphics.drawString(font, text, 0, 0, 0xFFFFFFFF, false); graphics.pose().popPose(); graphics.disableScissor();
                }
            });
            RenderSystem.bindTexture(Minecraft.getInstance().getTextureManager().getTexture(atlas).getId());
            try (NativeImage image = new NativeImage(96, 144, false)) {
                // Reads the atlas back, and flipY converts from framebuffer row order. Because
                // glyphs are white on black, the low byte alone gives coverage.
                image.downloadTexture(0, false); image.flipY();
                for (int ch = 1; ch < 256; ch++) for (int y = 0; y < 9; y++) for (int x = 0; x < 6; x++)
                    masks[ch][y * 6 + x] = image.getPixelRGBA(ch % 16 * 6 + x, ch / 16 * 9 + y) & 0xFF;
            }
        }
        // Characters 128-159 are 2x3 block graphics; the low five bits select the lit cells.
        for (int ch = 128; ch <= 159; ch++) for (int y = 0; y < 9; y++) for (int x = 0; x < 6; x++) {
            // Only the fallback path reaches this loop, because the font branch returns earlier.
            // Cells are 3x3 pixels in a grid 2 wide and 3 tall; char 129 sets bit 0, so only the
            // top-left block is lit. The bottom-right cell (bit 5) is always left dark.
            int bit = y / 3 * 2 + x / 3;
            masks[ch][y * 6 + x] = bit < 5 && (ch - 128 & 1 << bit) != 0 ? 0xFF : 0;
        }
        return masks;
    }

    private static boolean cursor(ScriptTerminal terminal) {
        // The cursor shows during even 400 ms intervals, so it blinks with an 800 ms period. It
        // shows only when blinking is on and the cursor lies inside the grid.
        return terminal.blink() && System.currentTimeMillis() / 400L % 2L == 0L
            && terminal.cursorX() >= 0 && terminal.cursorX() < terminal.width()
            && terminal.cursorY() >= 0 && terminal.cursorY() < terminal.height();
    }

    /**
     * Cache key: record equality compares every field, and the lists element by element.
     */
    private record Content(int width, int height, List<String> text, List<String> foreground, List<String> background,
                           List<Integer> palette, List<String> foregroundHex, List<String> backgroundHex) { }

    /**
     * The pixel size is kept so it can be subtracted from the pixel budget on eviction.
     */
    private record Texture(ResourceLocation id, int width, int height) { }

    @EventBusSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
    public static final class Reload {
        private Reload() { }

        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent evt) {
            // Any resource reload drops all cached textures and glyph masks.
            evt.registerReloadListener((ResourceManagerReloadListener) resources -> clearCache());
        }
    }

    @EventBusSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
    public static final class Lifecycle {
        private Lifecycle() { }

        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut evt) {
            // Leaving a world frees every cached terminal texture.
            clearCache();
        }
    }
}
