/*
 * Draws the block entities of hologram chunks through their normal renderers, tinted and culled
 * against the current clip matrix. Callers must run beginFrame, then any number of render calls,
 * then endFrame. beginFrame advances the frame counter, and render stamps each cached chunk it
 * touches with that counter. endFrame closes and drops every chunk not stamped this frame.
 * Per-chunk caches keyed by body and chunk hold the block-entity entries, any detached block
 * entities built when no live one matches, and retained renderers and recorded geometry. Flywheel
 * visuals go through the shared FlywheelHologramVisuals, which follows the same begin and end
 * frame order.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelBlockEntityCollector;
import com.solraro.gadgetsandgizmos.lib.geometry.ClipBounds;
import com.solraro.gadgetsandgizmos.lib.hologram.HologramChunk;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.engine_room.flywheel.lib.visualization.VisualizationHelper;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Renders cached world block entities through their normal renderers with a projection-only coordinate transform. */
public final class HologramBlockEntityRenderer implements AutoCloseable {
    /**
     * Gets the projection-frame function and the animation flag, and is told about each frame
     * start and end, so its frame calls bracket the render calls.
     */
    private final FlywheelHologramVisuals flywheel;
    private final Predicate<BlockEntity> allowed;
    private final boolean animated;
    /**
     * Cache keyed by body and packed chunk position; a chunk stays only while some render call in
     * the current frame still passes it.
     */
    private final Map<Key, ChunkEntries> chunks = new HashMap<>();
    /**
     * Frame counter; endFrame compares each chunk's seen stamp against it, and only beginFrame
     * advances it.
     */
    private long frame;

    public HologramBlockEntityRenderer(final Function<Float, HologramProjectionFrame> frame) {
        this(frame, entity -> true);
    }

    public HologramBlockEntityRenderer(
            final Function<Float, HologramProjectionFrame> frame, final Predicate<BlockEntity> allowed
    ) {
        this(frame, allowed, true);
    }

    /**
     * When animated is false, each entry's draw is recorded once into its geometry cache and
     * replayed on later frames instead of being rendered again.
     */
    public HologramBlockEntityRenderer(
            final Function<Float, HologramProjectionFrame> frame,
            final Predicate<BlockEntity> allowed,
            final boolean animated
    ) {
        this.allowed = allowed;
        this.animated = animated;
        this.flywheel = new FlywheelHologramVisuals(Minecraft.getInstance().level, frame, animated);
    }

    public void beginFrame() {
        frame++;
        flywheel.beginFrame();
    }

    public void endFrame() {
        flywheel.endFrame();
        // Closing before removal releases the retained renderers and cached geometry of chunks
        // that were not passed this frame.
        chunks.values().removeIf(chunk -> {
            if (chunk.seen == frame) {
                return false;
            }
            chunk.close();
            return true;
        });
    }

    public void render(
            final PoseStack poses,
            final MultiBufferSource buffers,
            final Vec3 origin,
            final Collection<HologramChunk> chunks,
            final UUID body,
            final float partialTick
    ) {
        // The scope is closed by try-with-resources even if a renderer throws.
        try (HologramRenderScope scope = HologramRenderScope.enter()) {
            renderBlocks(poses, buffers, origin, chunks, body, partialTick);
        }
    }

    private void renderBlocks(
            final PoseStack poses,
            final MultiBufferSource buffers,
            final Vec3 origin,
            final Collection<HologramChunk> chunks,
            final UUID body,
            final float partialTick
    ) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // A null body means the chunks come from the client level itself; a body whose sub-level
        // is missing or removed draws nothing.
        final SubLevel source = body == null ? null : SableLevelApi.subLevel(mc.level, body);
        if (body != null && (source == null || source.isRemoved())) {
            return;
        }
        // Projection times model-view times current pose; render boxes shifted by origin are
        // tested against it, which is the same space the per-block translate below uses.
        final Matrix4f clip = new Matrix4f(RenderSystem.getProjectionMatrix())
                .mul(RenderSystem.getModelViewMatrix())
                .mul(poses.last().pose());
        // Identity map, so each distinct target consumer gets exactly one Tint wrapper during this
        // call.
        final Map<VertexConsumer, Tint> tinted = new IdentityHashMap<>();
        // Block-format types are redrawn with the hologram terrain type, and every other type
        // keeps its own; all output passes through Tint.
        final MultiBufferSource ghost = type -> {
            final var target = buffers.getBuffer(
                    type.format() == DefaultVertexFormat.BLOCK ? HologramRenderTypes.terrain() : type
            );
            return tinted.computeIfAbsent(target, Tint::new);
        };
        for (final HologramChunk chunk : chunks) {
            final Key key = new Key(body, chunk.pos().toLong());
            ChunkEntries cached = this.chunks.get(key);
            // A changed surface rebuilds the entries, closing the old ones first so their retained
            // renderers and geometry are released.
            if (cached == null || !cached.source.hasSameSurface(chunk)) {
                if (cached != null) {
                    cached.close();
                }
                cached = new ChunkEntries(chunk);
                this.chunks.put(key, cached);
            }
            // Stored even when the surface matches, so later steps read this snapshot's latest
            // data such as kinetic speeds.
            cached.source = chunk;
            cached.seen = frame;
            // Chunks with no block-entity blocks are still stamped above, so they are not evicted
            // and rebuilt every frame.
            if (cached.entries.isEmpty()) {
                continue;
            }
            final LevelChunk loaded = loadedChunk(chunk, source);
            for (final Entry entry : cached.entries) {
                final var block = entry.block;
                final BlockPos pos = entry.pos;
                // Live lookup goes to the loaded chunk by world position first, then to the
                // sub-level collector; a removed entity counts as absent.
                BlockEntity entity = loaded == null ? null : loaded.getBlockEntities().get(pos);
                if ((entity == null || entity.isRemoved()) && source != null) {
                    entity = SubLevelBlockEntityCollector.getBlockEntity(source, pos);
                }
                if (entity != null && entity.isRemoved()) {
                    entity = null;
                }
                // When no live entity has the snapshot's exact state, a detached entity from the
                // block's factory is used instead. It is created once and kept in the entry across
                // frames, bound to the client level, and Create smart block entities are marked
                // virtual.
                if (entity == null || entity.getBlockState() != block.state()) {
                    if (!(block.state().getBlock() instanceof final EntityBlock factory)) {
                        continue;
                    }
                    entity = entry.detached;
                    if (entity == null) {
                        entity = factory.newBlockEntity(pos, block.state());
                        if (entity == null) {
                            continue;
                        }
                        entity.setLevel(mc.level);
                        if (entity instanceof final SmartBlockEntity smart) {
                            smart.markVirtual();
                        }
                        entry.detached = entity;
                    }
                    // Speed comes from the snapshot, keyed by the chunk-local position, and is 0
                    // when absent; only detached entities get it, while live ones keep their own
                    // speed.
                    if (entity instanceof final KineticBlockEntity kinetic) {
                        kinetic.setSpeed(chunk.kineticSpeeds().getOrDefault(block.pos(), 0.0F));
                    }
                }
                if (!this.allowed.test(entity)) {
                    continue;
                }
                // A different entity than last time resets the entry, dropping the old retained
                // renderer and recorded geometry, then asks a provider-capable renderer for a new
                // retained renderer.
                if (entry.entity != entity) {
                    entry.close();
                    entry.entity = entity;
                    final var renderer = mc.getBlockEntityRenderDispatcher().getRenderer(entity);
                    if (renderer instanceof final HologramRendererProvider provider) {
                        entry.retained = provider.createHologramRenderer(entity);
                    }
                }
                final var renderer = mc.getBlockEntityRenderDispatcher().getRenderer(entity);
                // Renderers that draw off screen skip culling; others are culled by their render
                // box. Example: a box from x 10 to 11 with origin x 8 is tested as 2 to 3.
                if (renderer != null && !renderer.shouldRenderOffScreen(entity)) {
                    final AABB bounds = renderer.getRenderBoundingBox(entity);
                    if (!ClipBounds.intersects(
                            clip,
                            bounds.minX - origin.x,
                            bounds.minY - origin.y,
                            bounds.minZ - origin.z,
                            bounds.maxX - origin.x,
                            bounds.maxY - origin.y,
                            bounds.maxZ - origin.z
                    )) {
                        continue;
                    }
                }
                // Flywheel is asked only when no retained renderer exists; if its visual replaces
                // vanilla rendering, this pass draws nothing for the entity.
                final boolean nativeVisual =
                        entry.retained == null && this.flywheel.request(entity, block.state());
                if (nativeVisual && VisualizationHelper.skipVanillaRender(entity)) {
                    continue;
                }
                poses.pushPose();
                // Moves to the block relative to origin; the popPose in finally also runs on every
                // continue below.
                poses.translate(pos.getX() - origin.x, pos.getY() - origin.y, pos.getZ() - origin.z);
                try {
                    // In static mode the first pass records draw's output with a fresh pose stack,
                    // so the geometry is block-local; it is then replayed under the current pose
                    // on every pass.
                    if (!this.animated) {
                        final BlockEntity target = entity;
                        entry.staticGeometry.render(
                                poses,
                                ghost,
                                !entry.recorded,
                                output -> draw(
                                        entry, target, block.state(), new PoseStack(), output, nativeVisual, partialTick
                                )
                        );
                        entry.recorded = true;
                        continue;
                    }
                    if (entry.retained != null) {
                        entry.retained.render(
                                partialTick, poses, ghost, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY
                        );
                        continue;
                    }
                    // Create's kinetic preview gets the first try when Flywheel is not drawing the
                    // entity; a true result means it drew the entity, so the dispatcher is
                    // skipped.
                    final boolean partial = !nativeVisual
                            && CreateKineticPreviewRenderer.render(
                            entity, block.state(), poses, ghost, LightTexture.FULL_BRIGHT
                    );
                    if (!partial) {
                        mc.getBlockEntityRenderDispatcher().renderItem(
                                entity, poses, ghost, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY
                        );
                    }
                } finally {
                    poses.popPose();
                }
            }
        }
    }

    /**
     * Fills the static geometry cache using the same priority as the animated path: the retained
     * renderer first, then the Create kinetic preview unless Flywheel draws the entity, then the
     * dispatcher.
     */
    private static void draw(
            final Entry entry,
            final BlockEntity entity,
            final BlockState state,
            final PoseStack poses,
            final MultiBufferSource buffers,
            final boolean nativeVisual,
            final float partialTick
    ) {
        if (entry.retained != null) {
            entry.retained.render(partialTick, poses, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            return;
        }
        if (!nativeVisual
                && CreateKineticPreviewRenderer.render(entity, state, poses, buffers, LightTexture.FULL_BRIGHT)) {
            return;
        }
        Minecraft.getInstance().getBlockEntityRenderDispatcher().renderItem(
                entity, poses, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY
        );
    }

    /**
     * Finds the chunk holding live block entities without loading anything. For a sub-level it is
     * the plot chunk at the plot-local position; otherwise it is the client chunk at FULL status
     * with load set to false. Main-level chunks whose minimum corner lies in a sub-level plot
     * return null, so their blocks use detached entities.
     */
    private static LevelChunk loadedChunk(final HologramChunk chunk, final SubLevel source) {
        final Minecraft mc = Minecraft.getInstance();
        if (source != null) {
            final var plot = source.getPlot();
            final var holder = plot.getChunkHolder(plot.toLocal(chunk.pos()));
            return holder == null ? null : holder.getChunk();
        }
        final BlockPos pos = new BlockPos(chunk.pos().getMinBlockX(), 0, chunk.pos().getMinBlockZ());
        if (SubLevelBlockEntityCollector.isSubLevelPlotPosition(mc.level, pos)) {
            return null;
        }
        return mc.level.getChunkSource().getChunk(chunk.pos().x, chunk.pos().z, ChunkStatus.FULL, false);
    }

    /**
     * Releases the Flywheel visuals and every chunk's entries, then empties the cache.
     */
    @Override
    public void close() {
        this.flywheel.close();
        this.chunks.values().forEach(ChunkEntries::close);
        this.chunks.clear();
    }

    /**
     * body is null for chunks from the client level; chunk is the snapshot's packed chunk
     * position.
     */
    private record Key(UUID body, long chunk) {
    }

    /**
     * Per-chunk cache: the latest snapshot, the frame it was last passed in, and one entry per
     * block-entity block.
     */
    private static final class ChunkEntries {
        private HologramChunk source;
        private long seen;
        private final List<Entry> entries;

        private ChunkEntries(final HologramChunk source) {
            this.source = source;
            // Keeps only blocks whose state has a block entity. Their chunk-local x and z become
            // world positions by adding the chunk's minimum block coordinates, and y stays as
            // stored. Example: local (3, 64, 5) in chunk (2, -1) becomes (35, 64, -11).
            this.entries = source.blocks()
                    .stream()
                    .filter(block -> block.state().hasBlockEntity())
                    .map(block -> new Entry(
                            block,
                            block.pos().offset(source.pos().getMinBlockX(), 0, source.pos().getMinBlockZ())
                    ))
                    .toList();
        }

        private void close() {
            this.entries.forEach(Entry::close);
        }
    }

    /**
     * State for one block: detached is the self-built entity, entity is the one last rendered,
     * retained is an optional provider-made renderer, and staticGeometry with recorded is the
     * non-animated cache.
     */
    private static final class Entry {
        private final HologramChunk.SurfaceBlock block;
        private final BlockPos pos;
        private BlockEntity detached;
        private BlockEntity entity;
        private RetainedHologramRenderer retained;
        private final RenderGeometryCache staticGeometry = new RenderGeometryCache();
        private boolean recorded;

        private Entry(final HologramChunk.SurfaceBlock block, final BlockPos pos) {
            this.block = block;
            this.pos = pos;
        }

        /**
         * Clears everything tied to the rendered entity but keeps detached, so the same self-built
         * entity is reused if the entry switches back to it.
         */
        private void close() {
            if (this.retained != null) {
                this.retained.close();
            }
            this.retained = null;
            this.entity = null;
            this.staticGeometry.clear();
            this.recorded = false;
        }
    }

    /** Blends vertex colours toward a translucent cyan and forces full-bright lighting. */
    record Tint(VertexConsumer target) implements VertexConsumer {
        @Override
        public void addVertex(
                final float x,
                final float y,
                final float z,
                final int color,
                final float u,
                final float v,
                final int overlay,
                final int light,
                final float normalX,
                final float normalY,
                final float normalZ
        ) {
            // Each channel is averaged with a fixed tint value, and alpha is cut to three
            // quarters; >>> keeps alpha unsigned. Example: colour 0xFFC86400 gives r
            // (200+50)/2=125, g (100+170)/2=135, b (0+240)/2=120 and a 255*3/4=191. Light is
            // replaced with FULL_BRIGHT.
            final int r = (((color >> 16) & 0xff) + 50) / 2;
            final int g = (((color >> 8) & 0xff) + 170) / 2;
            final int b = ((color & 0xff) + 240) / 2;
            final int a = (color >>> 24) * 3 / 4;
            this.target.addVertex(
                    x,
                    y,
                    z,
                    (a << 24) | (r << 16) | (g << 8) | b,
                    u,
                    v,
                    overlay,
                    LightTexture.FULL_BRIGHT,
                    normalX,
                    normalY,
                    normalZ
            );
        }

        @Override
        public VertexConsumer addVertex(final float x, final float y, final float z) {
            this.target.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(final int r, final int g, final int b, final int a) {
            // The piecewise colour path gets the same mix as the bulk addVertex.
            this.target.setColor((r + 50) / 2, (g + 170) / 2, (b + 240) / 2, a * 3 / 4);
            return this;
        }

        @Override
        public VertexConsumer setUv(final float u, final float v) {
            this.target.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(final int u, final int v) {
            this.target.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(final int u, final int v) {
            // The caller's lightmap coordinates are ignored and a fixed pair is written instead,
            // matching the full-bright light of the bulk addVertex.
            this.target.setUv2(240, 240);
            return this;
        }

        @Override
        public VertexConsumer setNormal(final float x, final float y, final float z) {
            this.target.setNormal(x, y, z);
            return this;
        }
    }
}
