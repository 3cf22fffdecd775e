/*
 * Carries payloads too large for one packet by encoding them to bytes, queuing them per connection
 * and sending them as numbered chunk packets, which the receiver reassembles and decodes with the
 * same codec and handler. playToServer and playToClient register a payload type normally and also
 * record a route for it. send uses that route to encode the payload; types without a route go
 * straight to the sender. A payload that fits in one chunk goes out whole when nothing is queued
 * ahead of it. The static flush methods send at most two chunks per channel and connection per
 * call and expire idle reassembly, while the clear methods drop per-connection state.
 */
package com.solraro.gadgetsandgizmos.lib.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Splits large payloads into chunks and reassembles them on the receiving side. */
public final class PayloadTransferChannel {
    /**
     * Every constructed channel adds itself here so the static flush and clear methods reach all
     * of them. Entries are never removed.
     */
    private static final List<PayloadTransferChannel> CHANNELS = new CopyOnWriteArrayList<>();

    private final CustomPacketPayload.Type<Chunk> type;
    /**
     * Keyed by payload type id. A chunk names its route by this id, so the receiver finds the
     * codec and handler here.
     */
    private final Map<ResourceLocation, Route<?>> routes = new ConcurrentHashMap<>();
    private final Map<Connection, Outgoing> outgoing = new ConcurrentHashMap<>();
    private final Map<Connection, Incoming> incoming = new ConcurrentHashMap<>();

    public PayloadTransferChannel(ResourceLocation id) {
        type = new CustomPacketPayload.Type<>(id);
        CHANNELS.add(this);
    }

    public void register(PayloadRegistrar registrar) {
        // A single chunk type serves both directions; handle checks each route's flow on arrival.
        registrar.playBidirectional(
                type,
                StreamCodec.of(this::encodeChunk, this::decodeChunk),
                this::handle);
    }

    public <T extends CustomPacketPayload> void playToServer(
            PayloadRegistrar registrar,
            CustomPacketPayload.Type<T> id,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
        // The type is registered normally as well, so it can arrive whole or in chunks and both
        // paths end at the same handler.
        routes.put(id.id(), new Route<>(codec, handler, PacketFlow.SERVERBOUND));
        registrar.playToServer(id, codec, handler);
    }

    public <T extends CustomPacketPayload> void playToClient(
            PayloadRegistrar registrar,
            CustomPacketPayload.Type<T> id,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
        routes.put(id.id(), new Route<>(codec, handler, PacketFlow.CLIENTBOUND));
        registrar.playToClient(id, codec, handler);
    }

    /**
     * No key, so repeated sends are never deduplicated.
     */
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        send(
                player.connection.getConnection(),
                player.registryAccess(),
                payload,
                PacketFlow.CLIENTBOUND,
                packet -> PacketDistributor.sendToPlayer(player, packet),
                null);
    }

    /** Queues one server payload per operation key and client connection. */
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, Object key) {
        send(
                player.connection.getConnection(),
                player.registryAccess(),
                payload,
                PacketFlow.CLIENTBOUND,
                packet -> PacketDistributor.sendToPlayer(player, packet),
                key);
    }

    /**
     * Only transfers still in the chunk queue count; a payload that went out whole leaves nothing
     * to find.
     */
    boolean isPending(ServerPlayer player, Object key) {
        Outgoing queue = outgoing.get(player.connection.getConnection());
        if (queue == null) return false;
        synchronized (queue) {
            return queue.pending.stream().anyMatch(transfer -> key.equals(transfer.key));
        }
    }

    public void sendToServer(Connection connection, RegistryAccess registries, CustomPacketPayload payload) {
        send(connection, registries, payload, PacketFlow.SERVERBOUND, PacketDistributor::sendToServer, null);
    }

    public static void flush(Connection connection) {
        for (PayloadTransferChannel channel : CHANNELS) {
            Outgoing queue = channel.outgoing.get(connection);
            if (queue != null) {
                synchronized (queue) {
                    // At most two chunks per call. A 60,000-byte transfer sends bytes 0 to 24,576
                    // and 24,576 to 49,152 on the first flush, then 49,152 to 60,000 on the next,
                    // when it is removed.
                    for (int i = 0; i < 2 && !queue.pending.isEmpty(); i++) {
                        Transfer transfer = queue.pending.peek();
                        int end = Math.min(transfer.bytes.length, transfer.offset + PayloadTransferBuffer.CHUNK_BYTES);
                        transfer.sender.accept(new Chunk(
                                channel.type,
                                transfer.route,
                                transfer.id,
                                transfer.bytes.length,
                                transfer.offset,
                                Arrays.copyOfRange(transfer.bytes, transfer.offset, end)));
                        transfer.offset = end;
                        if (end == transfer.bytes.length) {
                            queue.pending.remove();
                            // The queue total drops by the full length only once the transfer has
                            // finished.
                            queue.bytes -= end;
                        }
                    }
                }
            }

            Incoming assembly = channel.incoming.get(connection);
            // Reassembly idle for more than 60 seconds is discarded, so a new transfer on this
            // connection can begin with a fresh route.
            if (assembly != null && System.nanoTime() - assembly.lastReceive > 60_000_000_000L) {
                channel.incoming.remove(connection, assembly);
            }
        }
    }

    public static void flush(MinecraftServer server) {
        // Sends chunks for every online player, then drops state for closed connections.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) flush(player.connection.getConnection());
        for (PayloadTransferChannel channel : CHANNELS) {
            channel.outgoing.keySet().removeIf(connection -> !connection.isConnected());
            channel.incoming.keySet().removeIf(connection -> !connection.isConnected());
        }
    }

    public static void clear(Connection connection) {
        for (PayloadTransferChannel channel : CHANNELS) {
            channel.outgoing.remove(connection);
            channel.incoming.remove(connection);
        }
    }

    public static void clear(MinecraftServer server) {
        for (PayloadTransferChannel channel : CHANNELS) {
            var connections = new HashSet<Connection>(channel.outgoing.keySet());
            connections.addAll(channel.incoming.keySet());
            for (Connection connection : connections) {
                // Clears connections that are closed or whose game listener belongs to this
                // server; other connections are kept.
                if (!connection.isConnected()
                        || connection.getPacketListener() instanceof ServerGamePacketListenerImpl listener
                        && listener.player.server == server) {
                    clear(connection);
                }
            }
        }
    }

    private void send(
            Connection connection,
            RegistryAccess registries,
            CustomPacketPayload payload,
            PacketFlow flow,
            Consumer<CustomPacketPayload> sender,
            Object key) {
        Route<?> route = routes.get(payload.type().id());
        if (route == null) {
            sender.accept(payload);
            return;
        }
        // A routed type may only travel in the direction it was registered for.
        if (route.flow != flow) throw new IllegalArgumentException("Invalid payload direction");
        // The buffer's maximum capacity is MAX_BYTES, so a payload whose encoding outgrows it
        // throws here and nothing is queued.
        RegistryFriendlyByteBuf buf =
                new RegistryFriendlyByteBuf(
                        Unpooled.buffer(256, PayloadTransferBuffer.MAX_BYTES),
                        registries);
        byte[] bytes;
        try {
            // Every routed payload is encoded, even small ones, because its size decides whether
            // it can go out whole.
            route.encode(buf, payload);
            bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
        } finally {
            buf.release();
        }
        Outgoing queue = outgoing.computeIfAbsent(connection, ignored -> new Outgoing());
        synchronized (queue) {
            // A payload whose key matches a queued transfer is silently dropped.
            if (key != null
                    && queue.pending.stream()
                            .anyMatch(transfer -> key.equals(transfer.key))) {
                return;
            }
            // Sending whole only while the queue is empty keeps payloads in order behind transfers
            // still being chunked.
            if (queue.pending.isEmpty() && bytes.length <= PayloadTransferBuffer.CHUNK_BYTES) {
                sender.accept(payload);
                return;
            }
            // This means queue.bytes + bytes.length > 32 MiB. With 30 MiB queued, a 3 MiB payload
            // is rejected because 30 > 29.
            if (queue.bytes > PayloadTransferBuffer.MAX_BYTES * 2 - bytes.length) {
                throw new IllegalArgumentException("Payload transfer queue is full");
            }
            queue.pending.add(new Transfer(payload.type().id(), bytes, sender, key));
            queue.bytes += bytes.length;
        }
    }

    private void handle(Chunk chunk, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Route<?> route = routes.get(chunk.route);
            // Runs on the main thread. A chunk for an unknown route, or one arriving in the wrong
            // direction, throws.
            if (route == null || route.flow != ctx.flow()) {
                throw new IllegalArgumentException("Unregistered payload transfer");
            }
            // Each connection has one assembly per channel, so chunks for a second route while one
            // is open are rejected.
            Incoming assembly =
                    incoming.computeIfAbsent(
                            ctx.connection(), ignored -> new Incoming(chunk.route));
            if (!assembly.route.equals(chunk.route)) {
                throw new IllegalArgumentException("Overlapping payload routes");
            }
            // Recorded before receive so flush's expiry sees activity even if this chunk is
            // rejected.
            assembly.lastReceive = System.nanoTime();
            byte[] bytes =
                    assembly.buffer.receive(
                            chunk.id, chunk.total, chunk.offset, chunk.data, assembly.lastReceive);
            if (bytes == null) return;
            // The completed assembly is removed so the next transfer can open one for any route.
            incoming.remove(ctx.connection());

            // Wrapping the reassembled bytes avoids another copy.
            RegistryFriendlyByteBuf buf =
                    new RegistryFriendlyByteBuf(
                            Unpooled.wrappedBuffer(bytes), ctx.player().registryAccess());
            try {
                // Decodes and handles on the current thread; the route rejects trailing bytes
                // before the handler runs.
                route.handle(buf, ctx);
            } finally {
                buf.release();
            }
        });
    }

    private void encodeChunk(RegistryFriendlyByteBuf buf, Chunk chunk) {
        buf.writeResourceLocation(chunk.route);
        buf.writeUUID(chunk.id);
        buf.writeVarInt(chunk.total);
        buf.writeVarInt(chunk.offset);
        buf.writeByteArray(chunk.data);
    }

    /**
     * The cap on the chunk data matches the size the buffer accepts, so an oversized array is
     * refused while reading.
     */
    private Chunk decodeChunk(RegistryFriendlyByteBuf buf) {
        return new Chunk(
                type,
                buf.readResourceLocation(),
                buf.readUUID(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readByteArray(PayloadTransferBuffer.CHUNK_BYTES));
    }

    private record Chunk(
            CustomPacketPayload.Type<Chunk> type,
            ResourceLocation route,
            UUID id,
            int total,
            int offset,
            byte[] data) implements CustomPacketPayload {
    }

    private record Route<T extends CustomPacketPayload>(
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler,
            PacketFlow flow) {
        /**
         * Unchecked cast; send picked this route by the payload's own type id.
         */
        private void encode(RegistryFriendlyByteBuf buf, CustomPacketPayload payload) {
            codec.encode(buf, (T) payload);
        }

        private void handle(RegistryFriendlyByteBuf buf, IPayloadContext ctx) {
            T payload = codec.decode(buf);
            // The reassembled bytes must decode exactly, with nothing left over.
            if (buf.isReadable()) throw new IllegalArgumentException("Trailing payload bytes");
            handler.handle(payload, ctx);
        }
    }

    /**
     * FIFO queue of transfers for one connection, guarded by synchronizing on this object. bytes
     * is the total size of the transfers still queued.
     */
    private static final class Outgoing {
        private final ArrayDeque<Transfer> pending = new ArrayDeque<>();
        private int bytes;
    }

    private static final class Transfer {
        /**
         * A random id per transfer lets the receiving buffer tell separate transfers apart.
         */
        private final UUID id = UUID.randomUUID();
        private final ResourceLocation route;
        private final byte[] bytes;
        private final Consumer<CustomPacketPayload> sender;
        private final Object key;
        /**
         * Next byte to send; advanced by flush.
         */
        private int offset;

        private Transfer(
                ResourceLocation route,
                byte[] bytes,
                Consumer<CustomPacketPayload> sender,
                Object key) {
            this.route = route;
            this.bytes = bytes;
            this.sender = sender;
            this.key = key;
        }
    }

    private static final class Incoming {
        private final ResourceLocation route;
        private final PayloadTransferBuffer buffer = new PayloadTransferBuffer();
        private long lastReceive;

        private Incoming(ResourceLocation route) {
            this.route = route;
        }
    }
}
