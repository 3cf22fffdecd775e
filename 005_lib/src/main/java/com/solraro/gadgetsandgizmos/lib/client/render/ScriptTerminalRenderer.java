/*
 * Draws a script terminal's character grid by rasterising it into a cached dynamic texture of 6 by
 * 9 pixels per cell, then blits that texture either into a GUI box or into a world buffer, with a
 * blinking cursor bar on top. Textures are keyed by the terminal's full visible content, so an
 * unchanged terminal reuses its texture. The cache is a least-recently-used map bounded by entry
 * count and total pixels, and ids of evicted textures are recycled. Glyph masks come from
 * ComputerCraft's font image when that mod is loaded, or else are rendered from the game font into
 * an offscreen atlas. They are built once, and are dropped together with the cache on resource
 * reload or logout.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.solraro.gadgetsandgizmos.lib.display.SurfaceFit;
import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

public final class ScriptTerminalRenderer {

  private static final ResourceLocation WHITE = ResourceLocation.withDefaultNamespace(
      "textures/misc/white.png");
  private static final ResourceLocation CC_FONT = ResourceLocation.fromNamespaceAndPath("computercraft",
      "textures/gui/term_font.png");
  /**
   * The access-order flag makes get move an entry to the end, so the first entry in iteration
   * order is always the least recently used.
   */
  private static final Map<Content, Texture> TEXTURES = new LinkedHashMap<>(16, .75f, true);
  /**
   * Ids of released textures are reused before new ones are minted, so the set of registered ids
   * does not keep growing as textures churn.
   */
  private static final ArrayDeque<ResourceLocation> FREE_TEXTURES = new ArrayDeque<>();
  private static final int MAX_TEXTURES = 64;
  /**
   * Caps the summed width times height of all cached textures at 8,388,608 pixels.
   */
  private static final int MAX_PIXELS = 8 << 20;
  private static int[][] glyphs;
  /**
   * A running total of the cached textures' pixels, updated on every insert, eviction and clear.
   */
  private static int pixels;
  private static long sequence;

  private ScriptTerminalRenderer() {}

  /**
   * The image is 6 pixels per column and 9 per row, so a 51 by 19 terminal becomes 306 by 171
   * pixels. It is fitted into the box with its aspect ratio kept, over a near-black fill, and
   * clipped to the box so scaling never spills outside.
   */
  public static void render(
      GuiGraphics graphics,
      ScriptTerminal terminal,
      int x,
      int y,
      int width,
      int height
  ) {
    if (width <= 0 || height <= 0) return;
    var texture = texture(terminal);
    graphics.fill(x, y, x + width, y + height, 0xFF080808);
    var fit = SurfaceFit.fit(terminal.width() * 6, terminal.height() * 9, width, height, true);
    try (var clip = GuiPoseScissor.push(graphics, x, y, x + width, y + height)) {
      var pose = graphics.pose();
      pose.pushPose();
      try {
        pose.translate(x + fit.x(), y + fit.y(), 0);
        pose.scale((float) fit.scaleX(), (float) fit.scaleY(), 1);
        graphics.blit(texture.id(), 0, 0, 0f, 0f, texture.width(), texture.height(),
            texture.width(), texture.height());
        if (cursor(terminal)) {
          var cursorX = terminal.cursorX() * 6;
          // Adding 7 places the 2-pixel-tall bar on the bottom two pixel rows of the 9-pixel cell,
          // like an underline.
          var cursorY = terminal.cursorY() * 9 + 7;
          graphics.fill(
              cursorX,
              cursorY,
              cursorX + 6,
              cursorY + 2,
              terminal.cursorArgb()
          );
        }
      } finally {
        pose.popPose();
      }
    }
  }

  /**
   * Unlike the GUI variant, this draws no background and no clip, and aspect is kept only on
   * request. The colour -1 leaves the texture untinted. The cursor quad sits at -0.004 in local z
   * so it draws in front of the text quad.
   */
  public static void render(
      ScriptTerminal terminal,
      PoseStack pose,
      MultiBufferSource buffers,
      int width,
      int height,
      float z,
      boolean preserveAspect
  ) {
    if (width <= 0 || height <= 0) return;
    var texture = texture(terminal);
    var placement = SurfaceFit.fit(terminal.width() * 6, terminal.height() * 9, width, height, preserveAspect);
    pose.pushPose();
    try {
      pose.translate(placement.x(), placement.y(), z);
      pose.scale((float) placement.scaleX(), (float) placement.scaleY(), 1);
      quad(texture.id(), 0, 0, texture.width(), texture.height(), 0, -1, pose, buffers);
      if (cursor(terminal)) {
        var cursorX = terminal.cursorX() * 6;
        var cursorY = terminal.cursorY() * 9 + 7;
        quad(
            WHITE,
            cursorX,
            cursorY,
            cursorX + 6,
            cursorY + 2,
            -0.004f,
            terminal.cursorArgb(),
            pose,
            buffers
        );
      }
    } finally {
      pose.popPose();
    }
  }

  /**
   * Because it releases GL textures, a call made off the render thread is re-queued onto it. Freed
   * ids go to the reuse queue, and glyphs is reset so the font is read again on the next draw.
   */
  public static void clearCache() {
    if (!RenderSystem.isOnRenderThread()) {
      RenderSystem.recordRenderCall(ScriptTerminalRenderer::clearCache);
      return;
    }
    TEXTURES.values().forEach(texture -> {
      Minecraft.getInstance().getTextureManager().release(texture.id());
      FREE_TEXTURES.addLast(texture.id());
    });
    TEXTURES.clear();
    pixels = 0;
    glyphs = null;
  }

  /**
   * Record equality compares the list contents, so any change to text, colours, palette or size
   * misses the cache and rasterises a new texture. A hit also marks that entry as most recently
   * used.
   */
  private static Texture texture(ScriptTerminal terminal) {
    var content = new Content(
        terminal.width(),
        terminal.height(),
        terminal.text(),
        terminal.foreground(),
        terminal.background(),
        terminal.palette(),
        terminal.foregroundHex(),
        terminal.backgroundHex()
    );
    var cached = TEXTURES.get(content);
    if (cached != null) return cached;
    if (glyphs == null) glyphs = glyphs();
    var width = terminal.width() * 6;
    var height = terminal.height() * 9;
    // Evicts the oldest entries until fewer than 64 remain and the new image fits the pixel
    // budget. The loop stops once the cache is empty, so a single terminal larger than the budget
    // still gets a texture.
    while (!TEXTURES.isEmpty() && (TEXTURES.size() >= MAX_TEXTURES
        || pixels + width * height > MAX_PIXELS)) {
      var oldest = TEXTURES.entrySet().iterator();
      var entry = oldest.next();
      oldest.remove();
      pixels -= entry.getValue().width() * entry.getValue().height();
      Minecraft.getInstance().getTextureManager().release(entry.getValue().id());
      FREE_TEXTURES.addLast(entry.getValue().id());
    }
    // The raster is row-major with width times height entries, which matches the index walk below.
    var raster = TerminalRaster.pixels(terminal, glyphs);
    // The image is not closed here because the DynamicTexture built from it keeps using it.
    var image = new NativeImage(width, height, false);
    var index = 0;
    for (var py = 0; py < height; py++) {
      for (var px = 0; px < width; px++) {
        image.setPixelRGBA(px, py, raster[index++]);
      }
    }
    var dynamic = new DynamicTexture(image);
    // Nearest filtering without mipmaps keeps glyph pixels sharp when the texture is scaled up.
    dynamic.setFilter(false, false);
    // Registering on a recycled id replaces the texture that was released under it earlier.
    var id = FREE_TEXTURES.isEmpty()
        ? ResourceLocation.fromNamespaceAndPath("gadgetsngizmos",
        "terminal/cache_" + sequence++)
        : FREE_TEXTURES.removeFirst();
    Minecraft.getInstance().getTextureManager().register(id, dynamic);
    var texture = new Texture(id, width, height);
    TEXTURES.put(content, texture);
    pixels += width * height;
    return texture;
  }

  /**
   * Returns 256 masks of 54 coverage values (6 by 9, row-major, 0 to 255).
   */
  private static int[][] glyphs() {
    var masks = new int[256][54];
    if (ModList.get().isLoaded("computercraft")) {
      try (
          var stream = Minecraft.getInstance().getResourceManager().open(CC_FONT);
          var image = NativeImage.read(stream)
      ) {
        for (var character = 0; character < 256; character++) {
          for (var y = 0; y < 9; y++) {
            for (var x = 0; x < 6; x++) {
              // The sheet is 16 glyphs across, with cells 8 wide and 11 tall, offset by 1 pixel,
              // and the top-left 6 by 9 of each cell is taken. The shift keeps the top byte, which
              // is alpha in NativeImage's packed layout. For example, character 65 starts at x 9,
              // y 45.
              masks[character][y * 6 + x] = image.getPixelRGBA(
                  1 + character % 16 * 8 + x,
                  1 + character / 16 * 11 + y
              ) >>> 24;
            }
          }
        }
        return masks;
      } catch (IOException ex) {
        throw new IllegalStateException("Cannot read the native terminal font", ex);
      }
    }
    var atlas = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "terminal/glyph_atlas");
    // Without ComputerCraft, the game font is drawn white on opaque black into a 96 by 144 atlas,
    // a 16 by 16 grid of 6 by 9 cells.
    try (var target = new FramebufferGuiRenderer(atlas)) {
      target.render(96, 144, 96, 144, graphics -> {
        graphics.fill(0, 0, 96, 144, 0xFF000000);
        var font = Minecraft.getInstance().font;
        for (var character = 1; character < 256; character++) {
          // Character 0, the space and 128 to 159 are not drawn; the first two stay blank and the
          // block range is filled in below.
          if (character == 32 || character >= 128 && character <= 159) continue;
          var text = String.valueOf((char) character);
          var x = character % 16 * 6;
          var y = character / 16 * 9;
          graphics.enableScissor(x, y, x + 6, y + 9);
          graphics.pose().pushPose();
          graphics.pose().translate(x, y, 0);
          // Glyphs wider than 6 pixels are squeezed horizontally to fit the cell. The max with 1
          // prevents a division by zero for zero-width glyphs.
          graphics.pose().scale(
              Math.min(1f, 6f / Math.max(1, font.width(text))),
              1,
              1
          );
          graphics.drawString(font, text, 0, 0, 0xFFFFFFFF, false);
          graphics.pose().popPose();
          graphics.disableScissor();
        }
      });
      // The atlas is bound so that downloadTexture reads it. flipY is needed because framebuffer
      // rows come back bottom-up.
      RenderSystem.bindTexture(Minecraft.getInstance().getTextureManager().getTexture(atlas).getId());
      try (var image = new NativeImage(96, 144, false)) {
        image.downloadTexture(0, false);
        image.flipY();
        for (var character = 1; character < 256; character++) {
          for (var y = 0; y < 9; y++) {
            for (var x = 0; x < 6; x++) {
              // The low byte is the red channel, and for white text on black it equals the glyph's
              // coverage.
              masks[character][y * 6 + x] = image.getPixelRGBA(
                  character % 16 * 6 + x,
                  character / 16 * 9 + y
              ) & 0xFF;
            }
          }
        }
      }
    }
    // In both paths, 128 to 159 become block characters. Each cell is split into two columns and
    // three rows of 3 by 3 pixel blocks, and bit n of the character minus 128 lights block n, with
    // bit 5 (bottom-right) never set. For example, 129 lights only the top-left block, and 159
    // lights all but the bottom-right block.
    for (var character = 128; character <= 159; character++) {
      for (var y = 0; y < 9; y++) {
        for (var x = 0; x < 6; x++) {
          var bit = y / 3 * 2 + x / 3;
          masks[character][y * 6 + x] =
              bit < 5 && (character - 128 & 1 << bit) != 0 ? 255 : 0;
        }
      }
    }
    return masks;
  }

  /**
   * Visible for 400 ms and hidden for 400 ms, timed by the wall clock. A cursor outside the grid
   * is never drawn.
   */
  private static boolean cursor(ScriptTerminal terminal) {
    return terminal.blink()
        && System.currentTimeMillis() / 400L % 2 == 0
        && terminal.cursorX() >= 0
        && terminal.cursorX() < terminal.width()
        && terminal.cursorY() >= 0
        && terminal.cursorY() < terminal.height();
  }

  /**
   * Uses the text render type with full-bright light 0xF000F0, and maps the whole texture onto the
   * quad with UVs 0 to 1.
   */
  private static void quad(
      ResourceLocation texture,
      float left,
      float top,
      float right,
      float bottom,
      float z,
      int color,
      PoseStack pose,
      MultiBufferSource buffers
  ) {
    var vertices = buffers.getBuffer(RenderType.text(texture));
    var matrix = pose.last().pose();
    vertices.addVertex(matrix, left, top, z)
        .setColor(color)
        .setUv(0, 0)
        .setLight(0xF000F0);
    vertices.addVertex(matrix, left, bottom, z)
        .setColor(color)
        .setUv(0, 1)
        .setLight(0xF000F0);
    vertices.addVertex(matrix, right, bottom, z)
        .setColor(color)
        .setUv(1, 1)
        .setLight(0xF000F0);
    vertices.addVertex(matrix, right, top, z)
        .setColor(color)
        .setUv(1, 0)
        .setLight(0xF000F0);
  }

  /**
   * The cache key; its components cover everything the rasteriser reads, so equal keys yield
   * identical images.
   */
  private record Content(
      int width,
      int height,
      List<String> text,
      List<String> foreground,
      List<String> background,
      List<Integer> palette,
      List<String> foregroundHex,
      List<String> backgroundHex
  ) {}

  private record Texture(ResourceLocation id, int width, int height) {}

  /**
   * Clears the cache after every client resource reload, so textures and glyphs are rebuilt from
   * the current font resources.
   */
  @OptionalSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
  public static final class Reload {

    private Reload() {}

    @SubscribeEvent
    public static void register(RegisterClientReloadListenersEvent evt) {
      evt.registerReloadListener(
          (ResourceManagerReloadListener) resources -> clearCache());
    }
  }

  /**
   * Clears the cache on logout, releasing all terminal textures.
   */
  @OptionalSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
  public static final class Lifecycle {

    private Lifecycle() {}

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut evt) {
      clearCache();
    }
  }
}
