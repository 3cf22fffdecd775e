/*
 * Carries block-entity snapshots from server to client on request. A client sends a Request naming
 * up to MAX_BLOCKS positions. On the main thread the server rate-limits the player, captures each
 * position as a chunked envelope, and sends every chunk as its own Segment. A final Segment with
 * index -1 always follows and tells the client whether the whole capture succeeded. Received
 * segments are passed to ClientSchematicSnapshots.
 */
package com.solraro.gadgetsandgizmos.lib.schematic;

import com.mojang.logging.LogUtils;
import com.solraro.gadgetsandgizmos.lib.client.schematic.ClientSchematicSnapshots;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.solraro.gadgetsandgizmos.lib.nbt.ChunkedTagPayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Request/response protocol for block-entity schematic snapshots. */
@OptionalSubscriber(modid = "gadgetsngizmos", bus = EventBusSubscriber.Bus.MOD)
public final class SchematicSnapshotPackets {
    /**
     * Caps both the decoded position count and the selection accepted by capture().
     */
    public static final int MAX_BLOCKS = 512;
    /**
     * Limit on the sum of every envelope's CompressedBytes within one request, checked after each
     * block.
     */
    public static final int MAX_TRANSFER_BYTES = 64 * 1024 * 1024;
    /**
     * Game time of each player's last request. Weak keys let player objects of disconnected
     * players be collected without any explicit cleanup.
     */
    private static final Map<ServerPlayer, Long> LAST_REQUEST = new WeakHashMap<>();

    private SchematicSnapshotPackets() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent evt) {
        PayloadRegistrar registrar = evt.registrar("1");
        // enqueueWork moves the capture onto the main server thread before the level and its block
        // entities are touched.
        registrar.playToServer(Request.TYPE, Request.STREAM_CODEC, (msg, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                send(player, msg);
            }
        }));
        registrar.playToClient(Segment.TYPE, Segment.STREAM_CODEC, (msg, ctx) -> ctx.enqueueWork(() -> ClientSchematicSnapshots.accept(msg)));
    }

    public static Map<BlockPos, CompoundTag> capture(ServerPlayer player, List<BlockPos> positions) {
        // Every failure here is reported by throwing; send catches the exception and sends a
        // failed terminator.
        if (positions.isEmpty() || positions.size() > MAX_BLOCKS) {
            throw new IllegalArgumentException("Invalid schematic snapshot selection");
        }
        ServerLevel level = player.serverLevel();
        // Blocks must lie within the server view distance plus two chunks of the player's own
        // chunk.
        int range = player.getServer().getPlayerList().getViewDistance() + 2;
        Map<BlockPos, CompoundTag> res = new LinkedHashMap<>();
        int bytes = 0;

        for (BlockPos pos : positions) {
            // >> 4 turns block coordinates into chunk coordinates and rounds down, so x = -1 falls
            // in chunk -1. The long cast keeps the subtraction from overflowing.
            if (Math.abs((long) (pos.getX() >> 4) - player.chunkPosition().x) > range
                || Math.abs((long) (pos.getZ() >> 4) - player.chunkPosition().z) > range
                || !level.hasChunkAt(pos)) {
                throw new IllegalArgumentException("Schematic block is unavailable");
            }
            BlockEntity blockEntity = level.getBlockEntity(pos);
            // One position whose block entity no longer provides snapshots fails the whole
            // capture, not just that block.
            if (!(blockEntity instanceof SchematicSnapshotProvider provider)) {
                throw new IllegalArgumentException("Schematic block has changed");
            }
            CompoundTag envelope = ChunkedTagPayload.encode(provider.schematicSnapshot(level.registryAccess()));
            // The running total throws as soon as it passes the limit, so a request gets all of
            // its snapshots or none.
            bytes += envelope.getInt("CompressedBytes");
            if (bytes > MAX_TRANSFER_BYTES) {
                throw new IllegalArgumentException("Schematic snapshots exceed the transfer limit");
            }
            // Keys are immutable copies, so later changes to a mutable caller position cannot
            // alter the map.
            res.put(pos.immutable(), envelope);
        }
        return res;
    }

    private static void send(ServerPlayer player, Request request) {
        long time = player.serverLevel().getGameTime();
        // The time is stored before the check, so a rejected request also restarts the window. A
        // player who asks every 10 ticks is refused every time after the first.
        Long prev = LAST_REQUEST.put(player, time);
        boolean success = false;
        try {
            // Rate-limit snapshot requests per player.
            if (prev != null && time - prev < 20L) {
                throw new IllegalArgumentException("Schematic request is already pending");
            }
            for (Map.Entry<BlockPos, CompoundTag> entry : capture(player, request.positions()).entrySet()) {
                CompoundTag envelope = entry.getValue();
                ListTag chunks = envelope.getList("Chunks", Tag.TAG_COMPOUND);
                for (int idx = 0; idx < chunks.size(); idx++) {
                    // Each chunk becomes its own packet. It carries the request id, the block
                    // position, the chunk index and the envelope's total compressed size, so the
                    // client can reassemble each position.
                    PacketDistributor.sendToPlayer(
                        player,
                        new Segment(request.id(), entry.getKey(), idx, envelope.getInt("CompressedBytes"), chunks.getCompound(idx).getByteArray("Data"), true)
                    );
                }
            }
            success = true;
        } catch (RuntimeException err) {
            LogUtils.getLogger().warn("Could not capture schematic block data", err);
        }
        // The terminator is sent on both paths, with index -1 and an empty payload; success tells
        // the client whether the earlier segments form a complete set.
        PacketDistributor.sendToPlayer(player, new Segment(request.id(), BlockPos.ZERO, -1, 0, new byte[0], success));
    }

    public record Request(UUID id, List<BlockPos> positions) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "schematic_snapshot_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> encode(buf, msg),
            buf -> decode(buf)
        );

        public Request {
            // Positions are copied into an unmodifiable list of immutable BlockPos, so the record
            // cannot change after it is built.
            positions = positions.stream().map(BlockPos::immutable).toList();
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        private static void encode(RegistryFriendlyByteBuf buf, Request msg) {
            buf.writeUUID(msg.id());
            buf.writeVarInt(msg.positions().size());
            for (BlockPos pos : msg.positions()) {
                buf.writeBlockPos(pos);
            }
        }

        private static Request decode(RegistryFriendlyByteBuf buf) {
            UUID id = buf.readUUID();
            int size = buf.readVarInt();
            // Zero, negative or oversized counts are rejected before the list is allocated, so a
            // bad count cannot force a large allocation.
            if (size <= 0 || size > MAX_BLOCKS) {
                throw new IllegalArgumentException("Invalid schematic snapshot count");
            }
            List<BlockPos> positions = new ArrayList<>(size);
            for (int idx = 0; idx < size; idx++) {
                positions.add(buf.readBlockPos());
            }
            return new Request(id, positions);
        }
    }

    public record Segment(UUID id, BlockPos pos, int idx, int size, byte[] bytes, boolean success) implements CustomPacketPayload {
        public static final Type<Segment> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "schematic_snapshot_segment"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Segment> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> encode(buf, msg),
            buf -> decode(buf)
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        private static void encode(RegistryFriendlyByteBuf buf, Segment msg) {
            buf.writeUUID(msg.id());
            buf.writeBlockPos(msg.pos());
            buf.writeInt(msg.idx());
            buf.writeInt(msg.size());
            buf.writeByteArray(msg.bytes());
            buf.writeBoolean(msg.success());
        }

        private static Segment decode(RegistryFriendlyByteBuf buf) {
            // A segment's byte array may be at most 32 KiB here; a longer one fails to decode, so
            // every chunk the server sends has to fit that size.
            return new Segment(buf.readUUID(), buf.readBlockPos(), buf.readInt(), buf.readInt(), buf.readByteArray(32 * 1024), buf.readBoolean());
        }
    }
}
