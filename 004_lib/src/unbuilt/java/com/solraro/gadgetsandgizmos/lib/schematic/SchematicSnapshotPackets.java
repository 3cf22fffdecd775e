/*
 * Networking for fetching block-entity snapshots from the server. The client sends a Request
 * naming up to MAX_BLOCKS positions. The server captures each block's snapshot as a chunked
 * compressed envelope, streams every chunk back as a Segment, and always ends with a terminating
 * Segment whose flag reports success. Requests are rate-limited per player by game time, and any
 * bad position fails the whole capture. On the client, each Segment is handed to
 * ClientSchematicSnapshots.
 */
package com.solraro.gadgetsandgizmos.lib.schematic;

import com.mojang.logging.LogUtils;
import com.solraro.gadgetsandgizmos.lib.client.schematic.ClientSchematicSnapshots;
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
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "gadgetsngizmos", bus = EventBusSubscriber.Bus.MOD)
public final class SchematicSnapshotPackets {
    /**
     * Cap on positions per request. It is checked when a Request is decoded and again in capture.
     */
    public static final int MAX_BLOCKS = 512;
    /**
     * Limit on the summed compressed size of all envelopes in one request: 64 MiB.
     */
    public static final int MAX_TRANSFER_BYTES = 67108864;
    /**
     * Maps each player to the game time of their last request. Weak keys let entries go once a
     * player object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, Long> LAST_REQUEST = new WeakHashMap<>();

    private SchematicSnapshotPackets() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent evt) {
        PayloadRegistrar registrar = evt.registrar("1");
        registrar.playToServer(
                Request.TYPE,
                Request.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer player) send(player, msg);
                })
        );
        registrar.playToClient(
                Segment.TYPE,
                Segment.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> ClientSchematicSnapshots.accept(msg))
        );
    }

    public static Map<BlockPos, CompoundTag> capture(ServerPlayer player, List<BlockPos> positions) {
        if (positions.isEmpty() || positions.size() > MAX_BLOCKS) {
            throw new IllegalArgumentException("Invalid schematic snapshot selection");
        }

        ServerLevel level = player.serverLevel();
        // Positions must lie within view distance plus two chunks on each axis. For example, a
        // view distance of 10 allows chunk offsets up to 12 from the player's chunk.
        int range = player.getServer().getPlayerList().getViewDistance() + 2;
        Map<BlockPos, CompoundTag> res = new LinkedHashMap<>();
        int bytes = 0;

        for (BlockPos pos : positions) {
            // The long cast keeps the chunk difference from overflowing for extreme coordinates.
            if (Math.abs((long) (pos.getX() >> 4) - player.chunkPosition().x) > range
                    || Math.abs((long) (pos.getZ() >> 4) - player.chunkPosition().z) > range
                    || !level.hasChunkAt(pos)) {
                throw new IllegalArgumentException("Schematic block is unavailable");
            }

            BlockEntity blockEntity = level.getBlockEntity(pos);
            // A missing block entity, or one that is not a provider, rejects the request, because
            // the block no longer matches the selection.
            if (!(blockEntity instanceof SchematicSnapshotProvider provider)) {
                throw new IllegalArgumentException("Schematic block has changed");
            }

            CompoundTag envelope = ChunkedTagPayload.encode(provider.schematicSnapshot(level.registryAccess()));
            // The running total is checked after each block, so an over-limit request fails before
            // later blocks are encoded.
            bytes += envelope.getInt("CompressedBytes");
            if (bytes > MAX_TRANSFER_BYTES) {
                throw new IllegalArgumentException("Schematic snapshots exceed the transfer limit");
            }
            res.put(pos.immutable(), envelope);
        }
        return res;
    }

    private static void send(ServerPlayer player, Request request) {
        long time = player.serverLevel().getGameTime();
        // The timestamp is stored before the check. A request rejected as too soon therefore still
        // restarts the 20-tick window.
        Long prev = LAST_REQUEST.put(player, time);
        boolean success = false;
        try {
            if (prev != null && time - prev < 20L) {
                throw new IllegalArgumentException("Schematic request is already pending");
            }
            for (Map.Entry<BlockPos, CompoundTag> entry : capture(player, request.positions()).entrySet()) {
                CompoundTag envelope = entry.getValue();
                // Tag type 10 selects compound entries. Each one holds one chunk of the compressed
                // payload under "Data".
                ListTag chunks = envelope.getList("Chunks", 10);
                for (int idx = 0; idx < chunks.size(); idx++) {
                    // Every Segment repeats the request id, the block position, the chunk index
                    // and the total compressed size, so the receiver can check order and
                    // completeness.
                    PacketDistributor.sendToPlayer(player, new Segment(request.id(), entry.getKey(), idx,
                            envelope.getInt("CompressedBytes"),
                            chunks.getCompound(idx).getByteArray("Data"), true));
                }
            }
            success = true;
        } catch (RuntimeException err) {
            LogUtils.getLogger().warn("Could not capture schematic block data", err);
        }
        // Terminating segment tells the client whether the transfer succeeded
        PacketDistributor.sendToPlayer(player, new Segment(request.id(), BlockPos.ZERO, -1, 0, new byte[0], success));
    }

    public record Request(UUID id, List<BlockPos> positions) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "gadgetsngizmos",
                "schematic_snapshot_request"
        ));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> STREAM_CODEC = StreamCodec.of(
                (buf, msg) -> encode(buf, msg),
                buf -> decode(buf)
        );

        /**
         * Positions are copied into an unmodifiable list of immutable BlockPos values.
         */
        public Request {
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
            // The count is checked before any list is allocated, so a zero, negative or oversized
            // count fails at once.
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

    /**
     * One chunk of one block's envelope. idx -1 with an empty array marks the terminator.
     */
    public record Segment(UUID id, BlockPos pos, int idx, int size, byte[] bytes, boolean success)
            implements CustomPacketPayload {
        public static final Type<Segment> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "gadgetsngizmos",
                "schematic_snapshot_segment"
        ));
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
            // The byte array is capped at 32768 bytes when read, the same per-segment limit the
            // receiver enforces.
            return new Segment(buf.readUUID(), buf.readBlockPos(), buf.readInt(), buf.readInt(),
                    buf.readByteArray(32768), buf.readBoolean());
        }
    }
}
