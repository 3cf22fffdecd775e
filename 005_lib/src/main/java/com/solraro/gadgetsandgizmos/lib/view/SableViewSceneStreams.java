/*
 * Registers a terrain stream that gathers the Sable sub-levels near a view pose. For each body
 * whose world bounds meet a cube around the pose, it writes a tag with the body's id, plot
 * coordinates, plot bounds and serialized logical pose. It also collects the body's loaded plot
 * chunks, keyed by packed chunk position. The tags go into the request under "Bodies" and the
 * chunks are returned.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.physics.SableAssemblyHullApi;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.util.SableBufferUtils;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

public final class SableViewSceneStreams {
    private SableViewSceneStreams() {}
    public static void register() {
        ViewSceneStreams.terrain((level, pose, request) -> {
            // Chunks keep body order; at most 16 bodies and 32 chunks are gathered.
            LinkedHashMap<Long, LevelChunk> chunks = new LinkedHashMap<>(); ListTag bodies = new ListTag();
            ServerSubLevelContainer scene = SubLevelContainer.getContainer(level);
            // Without a container the map is empty and no Bodies list is written.
            if (scene == null) return chunks;
            // The cube side is the clamped render distance times 32 blocks, centred on the pose,
            // so a value of 4 gives a 128-block cube.
            int range = ViewSceneStreams.clampRenderDistance(request.getInt("RenderDistance")) * 32;
            AABB bounds = AABB.ofSize(pose.position(), range, range, range);
            for (ServerSubLevel body : scene.getAllSubLevels()) {
                AABB box = SableAssemblyHullApi.worldBounds(body);
                // Once 16 bodies are stored, every further body is skipped.
                if (body.isRemoved() || box == null || !box.intersects(bounds) || bodies.size() >= 16) continue;
                ServerLevelPlot plot = body.getPlot(); CompoundTag tag = new CompoundTag();
                tag.putUUID("Id", body.getUniqueId());
                // Plot coordinates are the minimum chunk shifted right by the log plot size,
                // relative to the container origin.
                tag.putInt("PlotX", (plot.getChunkMin().x >> scene.getLogPlotSize()) - scene.getOrigin().x);
                tag.putInt("PlotZ", (plot.getChunkMin().z >> scene.getLogPlotSize()) - scene.getOrigin().y);
                BoundingBox3ic plotBounds = plot.getBoundingBox(); tag.putIntArray("Bounds", new int[] {
                        plotBounds.minX(), plotBounds.minY(), plotBounds.minZ(),
                        plotBounds.maxX(), plotBounds.maxY(), plotBounds.maxZ()});
                FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
                // The pose bytes are copied out of a temporary buffer that is released in finally,
                // even if writing fails.
                try { SableBufferUtils.write(buffer, body.logicalPose());
                    byte[] pose3d = new byte[buffer.readableBytes()]; buffer.readBytes(pose3d); tag.putByteArray("Pose", pose3d);
                } finally { buffer.release(); }
                bodies.add(tag);
                for (PlotChunkHolder holder : plot.getLoadedChunks()) {
                    LevelChunk chunk = holder.getChunk();
                    // The chunk cap is shared across bodies, so a later body can be listed with
                    // none of its chunks.
                    if (chunk != null && chunks.size() < 32) chunks.put(chunk.getPos().toLong(), chunk);
                }
            }
            request.put("Bodies", bodies); return chunks;
        });
    }
}
