// Stand-in for NeoForge: sends payloads to the server or to players, written from this project's calls; not the real API.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/** The stand-in host has no connection: sending only records what was sent. */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    private static final java.util.List<CustomPacketPayload> SENT_TO_SERVER = new java.util.ArrayList<>();

    /** Nothing travels; the payloads are kept in order for the host and tests. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        SENT_TO_SERVER.add(payload);
        java.util.Collections.addAll(SENT_TO_SERVER, payloads);
    }

    /** The payloads sent to the server so far (for the host and tests; they may clear it). */
    public static java.util.List<CustomPacketPayload> sentToServer() {
        return SENT_TO_SERVER;
    }

    private static final java.util.Map<ServerPlayer, java.util.List<CustomPacketPayload>> SENT_TO_PLAYERS = new java.util.WeakHashMap<>();

    /** Nothing travels; the payloads are kept per player in order for the host and tests. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        synchronized (SENT_TO_PLAYERS) {
            java.util.List<CustomPacketPayload> sent = SENT_TO_PLAYERS.computeIfAbsent(player, p -> new java.util.ArrayList<>());
            sent.add(payload);
            java.util.Collections.addAll(sent, payloads);
        }
    }

    /** The payloads sent to the player so far (for the host and tests; they may clear it). */
    public static java.util.List<CustomPacketPayload> sentTo(ServerPlayer player) {
        synchronized (SENT_TO_PLAYERS) {
            return SENT_TO_PLAYERS.computeIfAbsent(player, p -> new java.util.ArrayList<>());
        }
    }

    /** To every player of the level. */
    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : java.util.List.copyOf(level.players())) {
            sendToPlayer(player, payload, payloads);
        }
    }

    /** To every player of the level within radius of the point, except the excluded one (null: none). */
    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
            CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : java.util.List.copyOf(level.players())) {
            if (player != excluded && player.distanceToSqr(x, y, z) < radius * radius) {
                sendToPlayer(player, payload, payloads);
            }
        }
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload, CustomPacketPayload... payloads) {
    }

    public static void sendToPlayersTrackingEntity(net.minecraft.world.entity.Entity entity, CustomPacketPayload payload,
                                                   CustomPacketPayload... payloads) {
    }
}
