/*
 * Sends block entity update packets in batches. enqueue schedules at most one pending send per
 * block entity on the server's main thread. When that task runs, it sends the entity's update
 * packet to the players tracking the chunk that contains it.
 */
package com.solraro.gadgetsandgizmos.lib.network;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class BlockEntityDataSync {
    private static final Set<BlockEntity> PENDING = ConcurrentHashMap.newKeySet();

    private BlockEntityDataSync() {}

    public static void enqueue(BlockEntity component) {
        // If add returns false a send is already scheduled, so repeated enqueues before it runs
        // collapse into one packet built from the latest state.
        if (component == null || !(component.getLevel() instanceof ServerLevel level) || !PENDING.add(component)) return;
        level.getServer().execute(() -> {
            PENDING.remove(component);
            // Skips the send if the entity was removed, moved to another level, or replaced at its
            // position before the task ran.
            if (component.isRemoved() || component.getLevel() != level ||
                level.getBlockEntity(component.getBlockPos()) != component) return;
            Packet<ClientGamePacketListener> packet = component.getUpdatePacket();
            if (packet == null) return;
            for (ServerPlayer player : (List<ServerPlayer>) level.getChunkSource().chunkMap.getPlayers(new ChunkPos(component.getBlockPos()), false))
                player.connection.send(packet);
        });
    }
}
