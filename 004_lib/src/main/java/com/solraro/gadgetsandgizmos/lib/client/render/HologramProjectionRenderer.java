/*
 * Draws hologram terrain from cached GPU meshes. Each render call takes a collection of chunk
 * snapshots and, for each chunk, tests its Y bounds against the view frustum and optionally an
 * occlusion probe. It rebuilds at most two chunk meshes per call and draws the rest from their
 * vertex buffers. Meshes, bounds and probes are keyed by packed chunk position: keys absent from a
 * call are closed and dropped when that call ends, and a new generation number clears everything.
 * Meshes combine baked block models, fluid quads and, at reduced detail, merged flat colour cells,
 * all recoloured by fixed per-channel scales and offsets.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.solraro.gadgetsandgizmos.lib.geometry.SurfaceColorMesh;
import com.solraro.gadgetsandgizmos.lib.hologram.HologramChunk;
import com.solraro.gadgetsandgizmos.lib.hologram.HologramResolution;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.GlStateBackup;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public final class HologramProjectionRenderer implements AutoCloseable {

    /**
     * Rebuild budget per render call: a chunk past the budget keeps drawing its old mesh, or draws
     * nothing if it has none, until a later call.
     */
    private static final int MESHES_PER_FRAME = 2;
    /**
     * Shared vertex alpha. Colour cells use the integer form (int)(255 * 0.72) = 183.
     */
    private static final float ALPHA = 0.72F;

    /**
     * Built meshes keyed by ChunkPos.toLong(). Each owns a VertexBuffer that must be closed when
     * it is replaced or evicted.
     */
    private final Map<Long, ChunkMesh> meshes = new HashMap<>();
    /**
     * Vertical extent per chunk, recomputed only when a different chunk object arrives for the
     * key.
     */
    private final Map<Long, ChunkBounds> bounds = new HashMap<>();
    /**
     * Occlusion probes, created lazily and only when a MultiBufferSource is passed.
     */
    private final Map<Long, RenderSurfaceVisibility> visibility = new HashMap<>();
    /**
     * Starts at -1, so the first call with any other generation runs close() on the empty maps and
     * records that generation.
     */
    private long resourceGeneration = -1L;
    private final UUID sourceBody;
    /**
     * When set, build() looks up the loaded block entity for each block entity state to get its
     * model data.
     */
    private final boolean liveModelData;
    /**
     * When set, build() snapshots ModelDataManager values, and changes are judged by surface
     * alone.
     */
    private final boolean retainedModelData;
    /**
     * When set, each state is replaced through HologramBlockModels.closedTank before its model is
     * drawn.
     */
    private final boolean staticModels;

    public HologramProjectionRenderer() {
        this(null);
    }

    public HologramProjectionRenderer(UUID sourceBody) {
        this(sourceBody, true);
    }

    public HologramProjectionRenderer(UUID sourceBody, boolean liveModelData) {
        this(sourceBody, liveModelData, false);
    }

    private HologramProjectionRenderer(UUID sourceBody, boolean liveModelData, boolean retainedModelData) {
        this(sourceBody, liveModelData, retainedModelData, false);
    }

    private HologramProjectionRenderer(UUID sourceBody, boolean liveModelData, boolean retainedModelData, boolean staticModels) {
        this.sourceBody = sourceBody;
        this.liveModelData = liveModelData;
        this.retainedModelData = retainedModelData;
        this.staticModels = staticModels;
    }

    /**
     * No block-entity lookup, so every model is drawn with ModelData.EMPTY.
     */
    public static HologramProjectionRenderer baseModels() {
        return new HologramProjectionRenderer(null, false);
    }

    /**
     * Meshes are rebuilt when the ModelDataManager snapshot goes stale, not on the 20-tick refresh
     * used by live-only renderers.
     */
    public static HologramProjectionRenderer retainedModels(UUID sourceBody) {
        return new HologramProjectionRenderer(sourceBody, true, true);
    }

    public static HologramProjectionRenderer staticModels(UUID sourceBody) {
        return new HologramProjectionRenderer(sourceBody, true, true, true);
    }

    /**
     * Static, so it affects the shared colour data used by every renderer instance.
     */
    public static void clearColorCache() {
        HologramSurfaceColors.clear();
    }

    public void render(PoseStack poses, Vec3 origin, Collection<HologramChunk> chunks, long generation) {
        render(poses, null, origin, chunks, generation);
    }

    public void render(PoseStack poses, MultiBufferSource buffers, Vec3 origin, Collection<HologramChunk> chunks, long generation) {
        render(poses, buffers, origin, chunks, generation, HologramResolution.FULL);
    }

    /**
     * Saves the full GL state and marks this thread as inside a hologram render, so
     * HologramRenderScope.isActive() is true for code reached from here. Both are undone even if
     * drawing throws.
     */
    public void render(PoseStack poses, MultiBufferSource buffers, Vec3 origin, Collection<HologramChunk> chunks, long generation, HologramResolution resolution) {
        GlStateBackup prev = new GlStateBackup();
        RenderSystem.backupGlState(prev);
        try (HologramRenderScope scope = HologramRenderScope.enter()) { renderTerrain(poses, buffers, origin, chunks, generation, resolution); } finally { RenderSystem.restoreGlState(prev); }
    }

    private void renderTerrain(PoseStack poses, MultiBufferSource buffers, Vec3 origin, Collection<HologramChunk> chunks, long generation, HologramResolution resolution) {
        // A new generation invalidates every mesh, bound and probe before any of them can be
        // reused.
        if (resourceGeneration != generation) { close(); resourceGeneration = generation; }
        // Keys seen in this call. Everything else is evicted after the loop.
        HashSet<Long> retained = new HashSet<>();
        int remaining = MESHES_PER_FRAME;
        RenderType type = HologramRenderTypes.terrain();
        try {
        for (HologramChunk chunk : chunks) {
            long key = chunk.pos().toLong();
            retained.add(key);
            poses.pushPose();
            try {
                // Moves to the chunk's minimum corner relative to origin. Y is only shifted by
                // -origin.y, so block Y values stay world heights. The frustum test, probe and
                // draw below all work in this chunk-local frame.
                poses.translate(chunk.pos().getMinBlockX() - origin.x, -origin.y, chunk.pos().getMinBlockZ() - origin.z);
                // An empty chunk frees its mesh but stays in retained, so its bounds and probe
                // survive.
                if (chunk.blocks().isEmpty()) { var old = meshes.remove(key); if (old != null) old.close(); continue; }
                ChunkBounds box = bounds.get(key);
                // Identity check, so an equal but new snapshot still recomputes. maxY is one past
                // the top block: blocks at Y 62 and 70 give 62..71.
                if (box == null || box.source != chunk) {
                    int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
                    for (HologramChunk.SurfaceBlock block : chunk.blocks()) {
                        minY = Math.min(minY, block.pos().getY());
                        maxY = Math.max(maxY, block.pos().getY() + 1);
                    }
                    box = new ChunkBounds(chunk, minY, maxY);
                    bounds.put(key, box);
                }
                Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(poses.last().pose());
                // Projection times model-view times pose, so the frustum planes are in chunk-local
                // coordinates and the box below can use 0..16.
                Matrix4f clip = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(view);
                FrustumIntersection frustum = new FrustumIntersection(clip);
                if (!frustum.testAab(0.0F, box.minY, 0.0F, 16.0F, box.maxY, 16.0F)) continue;
                // Without buffers the probe is skipped and only frustum culling applies.
                if (buffers != null && !visibility.computeIfAbsent(key, ignored -> new RenderSurfaceVisibility()).probe(poses, buffers, new AABB(0.0, box.minY, 0.0, 16.0, box.maxY, 16.0))) continue;
                ChunkMesh mesh = meshes.get(key);
                var window = net.minecraft.client.Minecraft.getInstance().getWindow();
                // FULL always uses level 0. Otherwise the resolution chooses a level from the
                // chunk's projected block size in pixels and the current mesh level, or -1 when
                // there is no mesh.
                int level = resolution == HologramResolution.FULL ? 0 : resolution.level(ProjectionDetail.blockPixels(clip, box.minY, box.maxY, window.getWidth(), window.getHeight()), mesh == null ? -1 : mesh.level);
                // Pure live-data renderers compare the whole chunk by equals(). Retained and base
                // renderers compare only the surface through hasSameSurface.
                boolean changed = mesh == null || (liveModelData && !retainedModelData
                        ? !mesh.source.equals(chunk)
                        : !mesh.source.hasSameSurface(chunk));
                // Rebuild on content change, level change, a stale model data snapshot, or a
                // dynamic mesh at least 20 game ticks old, but only while the per-call budget
                // lasts. When mesh is null, changed is true, so the later clauses are never
                // evaluated.
                if ((changed || mesh.level != level || mesh.modelDataChanged() || (mesh.dynamic && net.minecraft.client.Minecraft.getInstance().level.getGameTime() - mesh.builtAt >= 20L)) && remaining > 0) {
                    if (mesh != null) mesh.close();
                    mesh = build(chunk, level);
                    meshes.put(key, mesh);
                    remaining--;
                }
                // The content is unchanged but the snapshot object is new, so the record is
                // rewrapped around the same buffer. This keeps later identity comparisons cheap,
                // and the buffer must not be closed here.
                if (mesh != null && !changed && mesh.source != chunk) {
                    mesh = new ChunkMesh(chunk, mesh.buffer, mesh.builtAt, mesh.dynamic, mesh.modelData, mesh.level, mesh.colorQuads);
                    meshes.put(key, mesh);
                }
                // Reached when a new chunk found the budget spent. It is drawn once a later call
                // builds it.
                if (mesh == null) continue;
                draw(mesh.buffer, type, view);
            } finally { poses.popPose(); }
        }
        } finally { VertexBuffer.unbind(); }
        // Probes and meshes for keys missing from this call are closed and removed. Bounds hold no
        // GPU resources, so they are simply dropped.
        visibility.entrySet().removeIf(entry -> { if (retained.contains(entry.getKey())) return false; entry.getValue().close(); return true; });
        bounds.keySet().retainAll(retained);
        meshes.entrySet().removeIf(entry -> { if (retained.contains(entry.getKey())) return false; entry.getValue().close(); return true; });
    }

    /**
     * A null buffer means the build produced no vertices, so nothing is drawn. The render type
     * state is always cleared, even if the draw throws.
     */
    private static void draw(VertexBuffer buffer, RenderType type, Matrix4f view) {
        if (buffer == null) return;
        type.setupRenderState();
        try { buffer.bind(); buffer.drawWithShader(view, RenderSystem.getProjectionMatrix(), RenderSystem.getShader()); }
        finally { type.clearRenderState(); }
    }

    /**
     * Frees all GPU buffers and probes. The instance stays usable, because the next render call
     * rebuilds from the empty maps.
     */
    @Override public void close() {
        meshes.values().forEach(ChunkMesh::close);
        meshes.clear(); bounds.clear();
        visibility.values().forEach(RenderSurfaceVisibility::close);
        visibility.clear();
    }

    private ChunkMesh build(HologramChunk chunk) { return build(chunk, 0); }

    /**
     * Writes every surface block of the chunk into one quad buffer in chunk-local coordinates. At
     * level 0 the buffer holds models and fluids; at higher levels it holds colour cells for
     * blocks that qualify and models for the rest.
     */
    private ChunkMesh build(HologramChunk chunk, int level) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        var poses = new PoseStack();
        var modelData = new HashMap<BlockPos, net.neoforged.neoforge.client.model.data.ModelData>();
        var cells = new java.util.ArrayList<SurfaceColorMesh.Cell>();

        // Initial 256 KiB (1 << 18) staging memory. It is released when the try block exits, after
        // upload has copied the mesh to the GPU.
        try (var bytes = new com.mojang.blaze3d.vertex.ByteBufferBuilder(1 << 18)) {
            var builder = new com.mojang.blaze3d.vertex.BufferBuilder(bytes,
                    com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, com.mojang.blaze3d.vertex.DefaultVertexFormat.BLOCK);
            var random = net.minecraft.util.RandomSource.create();
            for (HologramChunk.SurfaceBlock source : chunk.blocks()) {
                // Only block stays the replaced copy. The entity check below still compares
                // against the original source state.
                var block = staticModels
                        ? new HologramChunk.SurfaceBlock(source.pos(), HologramBlockModels.closedTank(source.state()), source.faces())
                        : source;
                // At reduced detail, blocks that can be drawn as flat colour cells skip their model
                if (level > 0 && HologramSurfaceColors.collect(block, chunk, random, cells)) continue;

                poses.pushPose();
                poses.translate(block.pos().getX(), block.pos().getY(), block.pos().getZ());

                if (block.state().getRenderShape() == net.minecraft.world.level.block.RenderShape.MODEL) {
                    var model = mc.getBlockRenderer().getBlockModel(block.state());
                    // Block positions are chunk-relative in X and Z, so the chunk's minimum corner
                    // is added back for world lookups.
                    BlockPos worldPos = block.pos().offset(chunk.pos().getMinBlockX(), 0, chunk.pos().getMinBlockZ());
                    if (retainedModelData && block.state().hasBlockEntity()) modelData.put(worldPos, mc.level.getModelDataManager().getAt(worldPos));
                    var entity = liveModelData && block.state().hasBlockEntity()
                            ? com.solraro.gadgetsandgizmos.lib.probe.BlockEntityLookupApi.findLoadedExact(mc.level, sourceBody, worldPos) : null;
                    // Entity model data is used only when the loaded entity still holds exactly
                    // the snapshot's original state. Otherwise EMPTY is used, so a block that
                    // changed since the snapshot is not drawn with another state's data.
                    var data = entity != null && entity.getBlockState() == source.state()
                            ? entity.getModelData() : net.neoforged.neoforge.client.model.data.ModelData.EMPTY;
                    if (entity != null && entity.getBlockState() == source.state())
                        data = model.getModelData(entity.getLevel(), worldPos, block.state(), data);
                    // The random is reseeded from the position before each getRenderTypes and
                    // getQuads call. Each query therefore sees the same sequence whatever order
                    // the layers and faces are visited in.
                    random.setSeed(block.state().getSeed(block.pos()));
                    for (RenderType layer : model.getRenderTypes(block.state(), random, data)) {
                        // Directional quads are added only for faces whose bit, 1 <<
                        // dir.ordinal(), is set in the faces mask. Unculled quads (null direction)
                        // are always added.
                        for (Direction dir : Direction.values())
                            if ((block.faces() & (1 << dir.ordinal())) != 0) {
                                random.setSeed(block.state().getSeed(block.pos()));
                                quads(builder, poses, model.getQuads(block.state(), dir, random, data, layer), block, chunk);
                            }
                        random.setSeed(block.state().getSeed(block.pos()));
                        quads(builder, poses, model.getQuads(block.state(), null, random, data, layer), block, chunk);
                    }
                }
                // Fluid is drawn in addition to the model, so a waterlogged block gets both.
                if (!block.state().getFluidState().isEmpty()) fluid(builder, poses, block, chunk);
                poses.popPose();
            }
            int colorQuads = colors(builder, cells, level);
            // dynamic applies only to pure live-data renderers. It also needs at least one block
            // entity state, as checked in ChunkMesh.
            return new ChunkMesh(chunk, upload(builder.build()), liveModelData && !retainedModelData, modelData, level, colorQuads);
        }
    }

    /**
     * Returns null when the builder produced no mesh data. If the upload fails, the new buffer is
     * closed before the error propagates.
     */
    private static VertexBuffer upload(com.mojang.blaze3d.vertex.MeshData data) {
        if (data == null) return null;
        var buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        try { buffer.bind(); buffer.upload(data); return buffer; }
        catch (RuntimeException | Error err) { buffer.close(); throw err; }
        finally { VertexBuffer.unbind(); }
    }

    /**
     * Turns merged colour cells into flat quads and returns how many were written. It returns 0 at
     * level 0, because build() only gathers cells when level > 0. The shift below is therefore at
     * least 1 << 0.
     */
    private static int colors(com.mojang.blaze3d.vertex.VertexConsumer builder, java.util.List<SurfaceColorMesh.Cell> cells, int level) {
        if (cells.isEmpty()) return 0;
        var white = net.minecraft.client.Minecraft.getInstance()
                .getTextureAtlas(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS)
                .apply(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "block/hologram_white"));
        // Samples the centre of the white sprite, so every vertex reads the same texel and the
        // colour comes from the vertex alone.
        float textureU = (white.getU0() + white.getU1()) * 0.5F;
        float textureV = (white.getV0() + white.getV1()) * 0.5F;
        // Cell merge size is 1 at level 1, 2 at level 2 and 4 at level 3.
        var quads = SurfaceColorMesh.build(cells, 1 << level - 1);
        for (var quad : quads) {
            Direction face = Direction.values()[quad.face()];
            float shade = face == Direction.UP ? 1.0F : face == Direction.DOWN ? 0.65F : 0.85F;
            int color = quad.color();
            // Integer form of the tint in quads(): the offsets are 0.12, 0.20 and 0.35 times 255.
            // White on an UP face gives red 255*0.45+30.6 = 145.35, so 145. On a side face it
            // gives (int)(145.35*0.85) = 123.
            int red = net.minecraft.util.Mth.clamp((int)(((color >> 16 & 255) * 0.45F + 30.599998F) * shade), 0, 255);
            int green = net.minecraft.util.Mth.clamp((int)(((color >> 8 & 255) * 0.70F + 51.0F) * shade), 0, 255);
            int blue = net.minecraft.util.Mth.clamp((int)(((color & 255) * 0.65F + 89.25F) * shade), 0, 255);
            for (int index = 0; index < 4; index++) {
                // These faces reverse the corner order so the winding stays front-facing under
                // back-face culling.
                boolean reverse = face == Direction.UP || face == Direction.NORTH || face == Direction.EAST;
                int corner = reverse ? 3 - index : index;
                float u = quad.u() + (corner == 1 || corner == 2 ? quad.width() : 0);
                float v = quad.v() + (corner >= 2 ? quad.height() : 0);
                // The face's own axis takes the plane value and the other two take u and v: X
                // faces map to (plane, v, u), Y faces to (u, plane, v) and Z faces to (u, v,
                // plane).
                float x = face.getAxis() == Direction.Axis.X ? quad.plane() : u;
                float y = face.getAxis() == Direction.Axis.Y ? quad.plane() : v;
                float z = face.getAxis() == Direction.Axis.Y ? v : face.getAxis() == Direction.Axis.Z ? quad.plane() : u;
                builder.addVertex(x, y, z).setColor(red, green, blue, (int)(255.0F * ALPHA)).setUv(textureU, textureV)
                        .setLight(LightTexture.FULL_BRIGHT)
                        .setNormal(face.getStepX(), face.getStepY(), face.getStepZ());
            }
        }
        return quads.size();
    }

    /**
     * Bounds keep their source chunk so a new snapshot object can be detected by identity.
     */
    private record ChunkBounds(HologramChunk source, int minY, int maxY) {}

    private record ChunkMesh(HologramChunk source, VertexBuffer buffer, long builtAt, boolean dynamic,
                             Map<BlockPos, net.neoforged.neoforge.client.model.data.ModelData> modelData, int level, int colorQuads) {
        /**
         * Stamps the build time and copies the model data snapshot into an immutable map. A mesh
         * is dynamic only when live data is in use and at least one block has a block entity.
         */
        private ChunkMesh(HologramChunk source, VertexBuffer buffer, boolean liveModelData,
                          Map<BlockPos, net.neoforged.neoforge.client.model.data.ModelData> modelData, int level, int colorQuads) {
            this(source, buffer, net.minecraft.client.Minecraft.getInstance().level.getGameTime(),
                    liveModelData && source.blocks().stream().anyMatch(block -> block.state().hasBlockEntity()),
                    Map.copyOf(modelData), level, colorQuads);
        }
        /**
         * Compares by reference. Any ModelDataManager entry replaced since the build marks the
         * mesh stale.
         */
        private boolean modelDataChanged() {
            if (modelData.isEmpty()) return false;
            var manager = net.minecraft.client.Minecraft.getInstance().level.getModelDataManager();
            for (var entry : modelData.entrySet()) if (manager.getAt(entry.getKey()) != entry.getValue()) return true;
            return false;
        }
        private void close() { if (buffer != null) buffer.close(); }
    }

    /**
     * Same tint as colors() in float form, with a face shade of 1.0 up, 0.65 down and 0.85 on the
     * sides. Quads are full-bright and have no overlay.
     */
    private static void quads(com.mojang.blaze3d.vertex.VertexConsumer out, PoseStack poses, List<BakedQuad> quads, HologramChunk.SurfaceBlock block, HologramChunk chunk) {
        for (BakedQuad quad : quads) {
            int color = blockColor(quad, block, chunk);
            float shade = quad.getDirection() == Direction.UP ? 1.0F : quad.getDirection() == Direction.DOWN ? 0.65F : 0.85F;
            out.putBulkData(poses.last(), quad, (((color >> 16) & 0xFF) / 255.0F * 0.45F + 0.12F) * shade, (((color >> 8) & 0xFF) / 255.0F * 0.70F + 0.20F) * shade, ((color & 0xFF) / 255.0F * 0.65F + 0.35F) * shade, ALPHA, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        }
    }

    /**
     * Untinted quads stay white. Leaves use the chunk foliage colour. Other blocks ask the block
     * colour table with no level or position; a result of -1, or grass, sugar cane or
     * tree-replaceable blocks, fall back to the chunk grass colour.
     */
    static int blockColor(BakedQuad quad, HologramChunk.SurfaceBlock block, HologramChunk chunk) {
        int color = 0xFFFFFF;
        if (quad.isTinted()) {
            color = block.state().is(BlockTags.LEAVES) ? chunk.foliageColor()
                    : net.minecraft.client.Minecraft.getInstance().getBlockColors().getColor(block.state(), null, null, quad.getTintIndex());
            if (color == -1 || block.state().is(Blocks.GRASS_BLOCK) || block.state().is(Blocks.SUGAR_CANE) || block.state().is(BlockTags.REPLACEABLE_BY_TREES))
                color = chunk.grassColor();
        }
        return color;
    }

    /**
     * Writes one unit quad per exposed face of the fluid block. Water uses the still water sprite
     * and the chunk water colour, and lava uses the still lava sprite with a fixed colour.
     */
    private static void fluid(com.mojang.blaze3d.vertex.VertexConsumer out, PoseStack poses, HologramChunk.SurfaceBlock block, HologramChunk chunk) {
        boolean water = block.state().getFluidState().is(FluidTags.WATER);
        TextureAtlasSprite sprite = net.minecraft.client.Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(ResourceLocation.withDefaultNamespace(water ? "block/water_still" : "block/lava_still"));
        int color = water ? chunk.waterColor() : 0xFFB345;
        for (Direction dir : Direction.values()) {
            if ((block.faces() & (1 << dir.ordinal())) == 0) continue;
            float[][] corners = switch (dir) {
                case UP -> new float[][]{{0, 1, 1}, {1, 1, 1}, {1, 1, 0}, {0, 1, 0}};
                case DOWN -> new float[][]{{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}};
                case NORTH -> new float[][]{{1, 0, 0}, {0, 0, 0}, {0, 1, 0}, {1, 1, 0}};
                case SOUTH -> new float[][]{{0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}};
                case WEST -> new float[][]{{0, 0, 0}, {0, 0, 1}, {0, 1, 1}, {0, 1, 0}};
                case EAST -> new float[][]{{1, 0, 1}, {1, 0, 0}, {1, 1, 0}, {1, 1, 1}};
            };
            // Each channel is halved and offset, with alpha 190. Corners 0 and 3 take U0 and
            // corners 0 and 1 take V1, spanning the whole sprite.
            for (int index = 0; index < 4; index++) out.addVertex(poses.last(), corners[index][0], corners[index][1], corners[index][2]).setColor((color >> 16 & 255) / 2 + 30, (color >> 8 & 255) / 2 + 80, (color & 255) / 2 + 120, 190).setUv(index == 0 || index == 3 ? sprite.getU0() : sprite.getU1(), index < 2 ? sprite.getV1() : sprite.getV0()).setLight(LightTexture.FULL_BRIGHT).setNormal(poses.last(), dir.getStepX(), dir.getStepY(), dir.getStepZ());
        }
    }

}
