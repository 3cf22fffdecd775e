/*
 * Builds a top-down color map of the terrain around a point from chunks the client already has
 * loaded, and draws it either axis-aligned or rotated to a heading. Both render methods first call
 * update, which creates the texture for the current dimension and, once per game tick, advances a
 * sampling pass that fills eight rows of the 128 by 128 image. A pass starts only when the
 * previous one has finished. The texture upload and the switch to the new center happen together
 * when the last row is written, so drawing offsets and pixelX/pixelZ always match the image on
 * screen.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.solraro.gadgetsandgizmos.lib.navigation.NavigationHeading;
import com.solraro.gadgetsandgizmos.lib.navigation.NavigationMapProjection;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Client-only terrain map. Surface colors of loaded chunks are sampled into a texture a few rows
 * per tick, and the previous image stays visible until a new one is complete.
 */
public final class LoadedTerrainMap implements AutoCloseable {
    /**
     * Texture edge in texels; each texel covers SCALE blocks, so the full image spans 512 blocks.
     */
    private static final int SIZE = 128;
    /**
     * Texels shown by the axis-aligned view and assumed by pixelX/pixelZ, giving a window 256
     * blocks across.
     */
    private static final int VIEW_SIZE = 64;
    private static final int SCALE = 4;
    /**
     * Gives each instance its own texture location, so two maps never register under the same id.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    private final ResourceLocation id;
    private DynamicTexture texture;
    /**
     * Game time of the last update, so sampling advances at most once per game tick however often
     * render runs.
     */
    private long tick = Long.MIN_VALUE;
    /**
     * Game time at which the last full image was completed; Long.MIN_VALUE means no image exists
     * yet.
     */
    private long sampled = Long.MIN_VALUE;
    /**
     * Snapped world position at the center of the uploaded image; it changes only when a pass
     * completes.
     */
    private int centerX;
    private int centerZ;
    private int pendingX;
    private int pendingZ;
    /**
     * Next row to sample; SIZE means no pass is running.
     */
    private int row = SIZE;
    private ResourceLocation dimension;

    public LoadedTerrainMap(ResourceLocation owner) {
        this.id = ResourceLocation.fromNamespaceAndPath(
                owner.getNamespace(),
                "dynamic/terrain_map/" + IDS.incrementAndGet()
        );
    }

    public void render(GuiGraphics graphics, Vec3 center, int x, int y, int width, int height) {
        if (!update(center)) {
            return;
        }

        graphics.fill(x, y, x + width, y + height, 0xFF263537);
        int inset = 32;
        // With inset 32 the source region runs from texel 32 to 96, the same 256-block window that
        // pixelX and pixelZ map onto the area.
        graphics.blit(id, x, y, width, height, inset, inset, 64, 64, SIZE, SIZE);
    }

    /** Draws terrain clipped to the given area and rotated to the heading, returning its projection. */
    public NavigationMapProjection render(GuiGraphics graphics, Vec3 center, double heading,
            int x, int y, int width, int height) {
        // The projection is built before any check, so callers get a usable frame even when no
        // level is loaded and nothing is drawn.
        NavigationMapProjection frame = new NavigationMapProjection(center, heading, width, height, 256.0D);
        if (!update(center)) {
            return frame;
        }

        try (GuiPoseScissor clip = GuiPoseScissor.push(graphics, x, y, x + width, y + height)) {
            graphics.fill(x, y, x + width, y + height, 0xFF263537);
            graphics.pose().pushPose();
            try {
                // Transforms apply to the texture in reverse order: shift by the viewer's offset
                // from the image center, rotate by the negated normalized heading, scale blocks to
                // pixels, then move to the area center.
                graphics.pose().translate(x + width * 0.5, y + height * 0.5, 0.0);
                graphics.pose().scale((float) frame.scale(), (float) frame.scale(), 1.0F);
                graphics.pose().mulPose(new Quaternionf()
                        .rotationZ((float) Math.toRadians(-NavigationHeading.normalize(heading))));
                // The image center sits at the origin, so this shift puts the viewer there; e.g.
                // centerX 100 and viewer x 102.5 move the image by -2.5 blocks.
                graphics.pose().translate(centerX - center.x, centerZ - center.z, 0.0);
                // 512 is SIZE times SCALE, so the blit is measured in blocks and each texel covers
                // four blocks before frame.scale applies.
                int span = 512;
                graphics.blit(id, -span / 2, -span / 2, span, span, 0.0F, 0.0F, SIZE, SIZE, SIZE, SIZE);
            } finally {
                graphics.pose().popPose();
            }
        }
        return frame;
    }

    private boolean update(Vec3 center) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return false;
        }
        // A new dimension discards the old texture and resets all progress, so terrain from
        // another dimension is never shown.
        if (texture == null || !level.dimension().location().equals(dimension)) {
            close();
            texture = new DynamicTexture(SIZE, SIZE, true);
            Minecraft.getInstance().getTextureManager().register(id, texture);
            dimension = level.dimension().location();
            // Centers snap down to multiples of SCALE; e.g. x = -5.5 gives floor(-1.375) = -2,
            // then -8.
            centerX = (int) Math.floor(center.x / SCALE) * SCALE;
            centerZ = (int) Math.floor(center.z / SCALE) * SCALE;
            row = SIZE;
            sampled = Long.MIN_VALUE;
            tick = Long.MIN_VALUE;
        }

        long now = level.getGameTime();
        if (tick != now) {
            tick = now;
            int currentX = (int) Math.floor(center.x / SCALE) * SCALE;
            int currentZ = (int) Math.floor(center.z / SCALE) * SCALE;
            // A new pass starts only when none is running and either no image exists, the snapped
            // center moved, 20 or more ticks passed, or game time went backwards.
            if (row == SIZE
                    && (sampled == Long.MIN_VALUE || centerX != currentX
                    || centerZ != currentZ || now - sampled >= 20L || now < sampled)) {
                pendingX = (int) Math.floor(center.x / SCALE) * SCALE;
                pendingZ = (int) Math.floor(center.z / SCALE) * SCALE;
                row = 0;
            }
            if (row < SIZE) {
                sample(level, now);
            }
        }
        return true;
    }

    /**
     * E.g. with width 128, worldX = centerX + 64 gives 128 × (0.5 + 0.25) = 96.
     */
    public double pixelX(double worldX, int width) {
        return width * (0.5 + (worldX - centerX) / (double) (VIEW_SIZE * SCALE));
    }

    public double pixelZ(double worldZ, int height) {
        return height * (0.5 + (worldZ - centerZ) / (double) (VIEW_SIZE * SCALE));
    }

    private void sample(ClientLevel level, long now) {
        NativeImage pixels = texture.getPixels();
        if (pixels == null) {
            return;
        }

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Eight rows per call means a full pass takes sixteen ticks; the GPU copy keeps the
        // previous image until upload.
        int end = Math.min(SIZE, row + 8);
        while (row < end) {
            for (int col = 0; col < SIZE; col++) {
                // Column and row 64 sample exactly the pending center; each step moves SCALE
                // blocks.
                int worldX = pendingX + (col - VIEW_SIZE) * SCALE;
                int worldZ = pendingZ + (row - VIEW_SIZE) * SCALE;
                // Kept for chunks the client has not loaded and for surfaces with no map color.
                int color = 0xFF373526;
                LevelChunk chunk = level.getChunkSource()
                        .getChunk(worldX >> 4, worldZ >> 4, false);
                if (chunk != null) {
                    int altitude = chunk.getHeight(Heightmap.Types.WORLD_SURFACE,
                            worldX & 15, worldZ & 15);
                    pos.set(worldX, altitude, worldZ);
                    BlockState state = chunk.getBlockState(pos);
                    MapColor mapColor = state.getMapColor(level, pos);
                    if (mapColor != MapColor.NONE) {
                        color = mapColor.calculateRGBColor(MapColor.Brightness.NORMAL);
                    }
                }
                pixels.setPixelRGBA(col, row, color);
            }
            row++;
        }

        if (row == SIZE) {
            texture.upload();
            centerX = pendingX;
            centerZ = pendingZ;
            sampled = now;
        }
    }

    @Override
    public void close() {
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(id);
        }
        // Clearing the field makes the next update create and register a fresh texture.
        texture = null;
    }
}
