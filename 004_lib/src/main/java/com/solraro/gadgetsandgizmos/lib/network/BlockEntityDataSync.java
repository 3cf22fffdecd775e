/*
 * Collects block entities whose client copies need refreshing and sends each one's update packet
 * to the players watching its chunk. enqueue records the entity together with its server level.
 * flush must run on that server's thread; it drains the entries that belong to it and skips any
 * entity that was removed, changed level or was replaced at its position. clear drops a server's
 * entries so the static map does not keep its levels.
 */
package com.solraro.gadgetsandgizmos.lib.network;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class BlockEntityDataSync {
    /**
     * Keyed by entity, so enqueuing the same entity again before a flush replaces its entry
     * instead of adding a second packet.
     */
    private static final Map<BlockEntity, ServerLevel> PENDING = new ConcurrentHashMap<>();

    private BlockEntityDataSync() {}

    public static void enqueue(BlockEntity component) {
        if (component != null && component.getLevel() instanceof ServerLevel level) PENDING.put(component, level);
    }

    public static void flush(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Block entity updates must be flushed on the server thread");
        }
        // Iterates a copy so that entities enqueued while flushing are left for the next flush.
        for (Map.Entry<BlockEntity, ServerLevel> pending : List.copyOf(PENDING.entrySet())) {
            var component = pending.getKey();
            var level = pending.getValue();
            // The two-argument remove succeeds only if the entry still maps to this level, so an
            // entry that was re-queued with another level is left in place.
            if (level.getServer() != server || !PENDING.remove(component, level) || component.isRemoved()
                    || component.getLevel() != level
                    || level.getBlockEntity(component.getBlockPos()) != component) continue;
            List<ServerPlayer> players = level.getChunkSource().chunkMap
                    .getPlayers(new ChunkPos(component.getBlockPos()), false);
            // Nobody watches the chunk, so the update packet is never built.
            if (players.isEmpty()) continue;
            Packet<ClientGamePacketListener> packet = component.getUpdatePacket();
            if (packet == null) continue;
            for (ServerPlayer player : players) player.connection.send(packet);
        }
    }

    public static void clear(MinecraftServer server) {
        PENDING.entrySet().removeIf(entry -> entry.getValue().getServer() == server);
    }
}
