/*
 * Mirrors the Sable bodies a server view stream reports into the streaming scene's level. Each
 * update's "Bodies" list names the sub-levels near the view: a body not seen before becomes a client
 * sub-level in its plot cell, a known one takes the new pose and plot bounds, and one no longer
 * listed is removed. When a scene closes, the sub-levels its level still holds are removed.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.util.SableBufferUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

public final class SableStreamedViewClient {
    private SableStreamedViewClient() {}

    /** Installs the stream's terrain handler and disposer; StreamedViewClient calls it by name when Sable is loaded. */
    public static void register() {
        StreamedViewClient.terrain(SableStreamedViewClient::update);
        StreamedViewClient.terrainDisposer(SableStreamedViewClient::dispose);
    }

    private static void update(ClientLevel level, CompoundTag data) {
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        // An update without a Bodies list (no container on the server) leaves no body listed.
        ListTag bodies = data.getList("Bodies", Tag.TAG_COMPOUND);
        Set<UUID> listed = new HashSet<>();
        for (int i = 0; i < bodies.size(); i++) {
            CompoundTag tag = bodies.getCompound(i);
            UUID id = tag.getUUID("Id");
            Pose3d pose = new Pose3d();
            ByteBuf buffer = Unpooled.wrappedBuffer(tag.getByteArray("Pose"));
            try {
                SableBufferUtils.read(buffer, pose);
            } finally {
                buffer.release();
            }
            ClientSubLevel body = container.getSubLevel(id);
            if (body == null) {
                body = container.allocateSubLevel(id, tag.getInt("PlotX"), tag.getInt("PlotZ"), pose);
            } else {
                // The previous pose becomes the last one, so drawing interpolates between updates.
                body.lastPose().set(body.logicalPose());
                body.logicalPose().set(pose);
            }
            int[] bounds = tag.getIntArray("Bounds");
            if (bounds.length == 6) {
                body.getPlot().setBoundingBox(new BoundingBox3i(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]));
            }
            listed.add(id);
        }
        for (ClientSubLevel body : container.getAllSubLevels()) {
            if (!listed.contains(body.getUniqueId())) {
                container.removeSubLevel(body, SubLevelRemovalReason.UNLOADED);
            }
        }
    }

    private static void dispose(ClientLevel level) {
        // Looked up without creating one, so a level that never held a body stays without a container.
        if (SubLevelContainer.getContainer((Level) level) instanceof ClientSubLevelContainer container) {
            container.getAllSubLevels().forEach(body -> container.removeSubLevel(body, SubLevelRemovalReason.UNLOADED));
        }
    }
}
