/*
 * Splits large registered payloads into chunks of at most 24 KiB, sends them inside one
 * bidirectional Chunk payload per channel, and reassembles them on the other side before decoding
 * them with the original codec. playToServer and playToClient record a Route and also register the
 * payload normally. send then either hands a small payload straight to the network or encodes it
 * into a per-connection Outgoing queue. Queued bytes leave only through the static flush methods,
 * two chunks per connection per call. Outgoing state is guarded by synchronizing on each Outgoing
 * instance.
 */
package com.solraro.gadgetsandgizmos.lib.network;

import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialIsolation;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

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

public final class PayloadTransferChannel {
    /**
     * Every constructed channel, so the static flush and clear methods can reach all of them.
     */
    private static final List<PayloadTransferChannel> CHANNELS = new CopyOnWriteArrayList<>();
    /**
     * Checked by sendToServer; any guard returning true drops the payload silently.
     */
    private static final List<BooleanSupplier> SEND_GUARDS = new CopyOnWriteArrayList<>();
    /**
     * Two fixed daemon threads with a 64-task queue. When the queue is full, AbortPolicy throws
     * RejectedExecutionException, which trySendToPlayerAsync turns into a false return.
     */
    private static final ThreadPoolExecutor ENCODERS = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64), task -> {
        Thread thread = new Thread(task, "Graph payload encoder");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());

    private final CustomPacketPayload.Type<Chunk> type;
    /**
     * Keyed by payload type id. Only payloads with a route are chunked; anything else is passed to
     * the sender unchanged.
     */
    private final Map<ResourceLocation, Route<?>> routes = new ConcurrentHashMap<>();
    /**
     * One queue per connection, created on the first chunked send and removed by clear or by the
     * disconnect sweep in flush(MinecraftServer).
     */
    private final Map<Connection, Outgoing> outgoing = new ConcurrentHashMap<>();
    /**
     * At most one reassembly per connection, so transfers on one connection are received one at a
     * time.
     */
    private final Map<Connection, Incoming> incoming = new ConcurrentHashMap<>();

    public PayloadTransferChannel(ResourceLocation id) {
        this.type = new CustomPacketPayload.Type<>(id);
        CHANNELS.add(this);
    }

    /**
     * Must be called during payload registration so that the Chunk type carrying every split
     * transfer is known on both sides.
     */
    public void register(PayloadRegistrar registrar) {
        registrar.playBidirectional(type, StreamCodec.of(this::encodeChunk, this::decodeChunk), this::handle);
    }

    public <T extends CustomPacketPayload> void playToServer(PayloadRegistrar registrar,
                                                             CustomPacketPayload.Type<T> id,
                                                             StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                             IPayloadHandler<T> handler) {
        // Registering the payload normally as well lets send deliver small payloads directly
        // without chunking, and lets the receiver handle them with the same handler.
        routes.put(id.id(), new Route<>(codec, handler, PacketFlow.SERVERBOUND));
        registrar.playToServer(id, codec, handler);
    }

    public <T extends CustomPacketPayload> void playToClient(PayloadRegistrar registrar,
                                                             CustomPacketPayload.Type<T> id,
                                                             StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                             IPayloadHandler<T> handler) {
        routes.put(id.id(), new Route<>(codec, handler, PacketFlow.CLIENTBOUND));
        registrar.playToClient(id, codec, handler);
    }

    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        send(player.connection.getConnection(), player.registryAccess(), payload, PacketFlow.CLIENTBOUND,
                value -> PacketDistributor.sendToPlayer(player, value), null);
    }

    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, Object key) {
        send(player.connection.getConnection(), player.registryAccess(), payload, PacketFlow.CLIENTBOUND,
                value -> PacketDistributor.sendToPlayer(player, value), key);
    }

    /**
     * Looks only at queued transfers, so a payload still being encoded asynchronously for this key
     * is not counted.
     */
    public boolean isPending(ServerPlayer player, Object key) {
        Outgoing queue = outgoing.get(player.connection.getConnection());
        if (queue == null) return false;
        synchronized (queue) {
            return queue.pending.stream().anyMatch(transfer -> key.equals(transfer.key));
        }
    }

    /**
     * True when no queue exists yet. Otherwise the key must be ready in the budget and fewer than
     * 16 MiB (16 << 20) must be queued.
     */
    public boolean canSendToPlayer(ServerPlayer player, Object key) {
        Outgoing queue = outgoing.get(player.connection.getConnection());
        if (queue == null) return true;
        synchronized (queue) {
            return queue.budget.ready(key) && queue.bytes < 16 << 20;
        }
    }

    /**
     * Uses the same queue limit as canSendToPlayer, but asks whether a full 16 MiB placeholder
     * could be reserved, which is what the asynchronous path takes before the size is known.
     */
    public boolean canSendToPlayerAsync(ServerPlayer player, Object key) {
        Outgoing queue = outgoing.get(player.connection.getConnection());
        if (queue == null) return true;
        synchronized (queue) {
            return queue.bytes < 16 << 20 && queue.budget.canReserve(key, 16 << 20);
        }
    }

    /**
     * The payload supplier is called only after the check passes, and send runs with defer set, so
     * a full queue or budget gives false instead of an exception.
     */
    public boolean trySendToPlayer(ServerPlayer player, Object key,
                                   Supplier<? extends CustomPacketPayload> payload) {
        Objects.requireNonNull(key, "key");
        if (!canSendToPlayer(player, key)) return false;
        return send(player.connection.getConnection(), player.registryAccess(), payload.get(), PacketFlow.CLIENTBOUND,
                value -> PacketDistributor.sendToPlayer(player, value), key, true);
    }

    public boolean trySendToPlayerAsync(ServerPlayer player, Object key,
                                        Supplier<? extends CustomPacketPayload> payload,
                                        Runnable failure) {
        return trySendToPlayerAsync(player, key, payload, value -> value, failure);
    }

    // Captures the snapshot on the calling thread, then builds and encodes the payload on an encoder
    // thread and queues the result back on the server thread.
    public <S> boolean trySendToPlayerAsync(ServerPlayer player, Object key,
                                            Supplier<S> capture,
                                            Function<S, ? extends CustomPacketPayload> build,
                                            Runnable failure) {
        Objects.requireNonNull(key); Objects.requireNonNull(failure); Objects.requireNonNull(capture); Objects.requireNonNull(build);
        Connection connection = player.connection.getConnection();
        MinecraftServer server = player.server;
        Outgoing queue = outgoing.computeIfAbsent(connection, ignored -> new Outgoing());
        UUID token = UUID.randomUUID();
        synchronized (queue) {
            // The encoded size is unknown here, so a 16 MiB placeholder is reserved under the key.
            // The token stored in encoding marks this attempt as the current one for that key.
            if (queue.bytes >= 16 << 20 || !queue.budget.reserve(key, 16 << 20)) return false;
            queue.encoding.put(key, token);
        }
        // If capture or submission throws, the placeholder and token are undone. A rejected
        // submission returns false; any other RuntimeException is rethrown.
        try {
            // capture runs on the caller's thread and only its result crosses to the encoder
            // thread.
            S detached = capture.get();
            RegistryAccess registries = player.registryAccess();
            ENCODERS.execute(() -> {
                byte[] bytes = null; Throwable error = null; ResourceLocation routeId = null;
                try {
                    CustomPacketPayload payload = build.apply(detached); routeId = payload.type().id();
                    Route<?> route = routes.get(routeId);
                    // Only clientbound routes are accepted, so an unrouted payload fails here
                    // rather than being sent directly as send would do.
                    if (route == null || route.flow != PacketFlow.CLIENTBOUND) throw new IllegalArgumentException("Unregistered asynchronous payload");
                    // Initial capacity is 256 bytes and the maximum is 16 MiB. A payload that
                    // encodes to more than that throws and is reported through failure.
                    RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(256, 16 << 20), registries);
                    try { route.encode(buf, payload); bytes = new byte[buf.readableBytes()]; buf.readBytes(bytes); }
                    finally { buf.release(); }
                } catch (Throwable err) { error = err; }
                byte[] encoded = bytes; Throwable encodingError = error; ResourceLocation encodedRoute = routeId;
                // Once the server has stopped, the result is dropped without running failure.
                if (server.isStopped()) return;
                server.execute(() -> {
                    synchronized (queue) {
                        // The result is discarded without calling failure in three cases: the
                        // queue was cleared and recreated, the connection closed, or cancelPending
                        // or a newer attempt replaced the token for this key.
                        if (outgoing.get(connection) != queue || !connection.isConnected() || !token.equals(queue.encoding.get(key))) return;
                        // The placeholder is released before the real size is reserved, so a 2 MiB
                        // result ends up holding 2 MiB rather than 16 MiB.
                        queue.encoding.remove(key); queue.budget.release(key);
                        if (encodingError != null) { failure.run(); return; }
                        Transfer transfer = new Transfer(encodedRoute, encoded, value -> PacketDistributor.sendToPlayer(player, value), key);
                        if (!queue.budget.reserve(transfer.reservation, encoded.length)) { failure.run(); return; }
                        // Unlike send, small results are never sent directly; every asynchronous
                        // payload is queued and goes out through flush.
                        queue.pending.add(transfer); queue.bytes += encoded.length;
                    }
                });
            });
            return true;
        } catch (RejectedExecutionException err) {
            // Executor saturated: undo the placeholder and token so the key can be tried again.
            synchronized (queue) { queue.encoding.remove(key); queue.budget.release(key); }
            return false;
        } catch (RuntimeException err) { synchronized (queue) { queue.encoding.remove(key); queue.budget.release(key); } throw err; }
    }

    /**
     * Removing the token makes an in-flight asynchronous encode drop its result at the token
     * check. Only transfers at offset 0 are removed; one that has started sending is left to
     * finish, because the peer already holds part of it.
     */
    public void cancelPending(ServerPlayer player, Object key) {
        Outgoing queue = outgoing.get(player.connection.getConnection());
        if (queue == null) return;
        synchronized (queue) {
            if (queue.encoding.remove(key) != null) queue.budget.release(key);
            queue.pending.removeIf(candidate -> {
                if (candidate.offset != 0 || !key.equals(candidate.key)) return false;
                queue.bytes -= candidate.bytes.length; queue.budget.release(candidate.reservation); return true;
            });
        }
    }

    public static void addSendGuard(BooleanSupplier guard) { SEND_GUARDS.add(guard); }

    /**
     * Returns with nothing sent when TutorialIsolation is active or any send guard returns true;
     * the caller gets no signal that the payload was dropped.
     */
    public void sendToServer(Connection connection, RegistryAccess registries, CustomPacketPayload payload) {
        if (TutorialIsolation.active()) return;
        for (BooleanSupplier guard : SEND_GUARDS) if (guard.getAsBoolean()) return;
        send(connection, registries, payload, PacketFlow.SERVERBOUND,
                packet -> PacketDistributor.sendToServer(packet),
                null
        );
    }

    /**
     * For each channel, sends up to two chunks of at most 24576 bytes from the head of the queue
     * and advances its offset. For example, a 60,000-byte transfer goes out as 0–24576 and
     * 24576–49152 in one call, then 49152–60000 in the next. Transfers go strictly in queue order,
     * and one call may finish a transfer and start the next.
     */
    public static void flush(Connection connection) {
        for (PayloadTransferChannel channel : CHANNELS) {
            Outgoing queue = channel.outgoing.get(connection);
            if (queue != null) synchronized (queue) {
                for (int budget = 0; budget < 2 && !queue.pending.isEmpty(); budget++) {
                    Transfer transfer = queue.pending.peek();
                    int end = Math.min(transfer.bytes.length, transfer.offset + (24 << 10));
                    transfer.sender.accept(new Chunk(channel.type, transfer.route, transfer.id, transfer.bytes.length,
                            transfer.offset, Arrays.copyOfRange(transfer.bytes, transfer.offset, end)));
                    transfer.offset = end;
                    // Bytes and reservation are released only after the last chunk, so a transfer
                    // in progress keeps counting against both limits.
                    if (end == transfer.bytes.length) {
                        queue.pending.remove();
                        queue.bytes -= end;
                        queue.budget.release(transfer.reservation);
                    }
                }
            }
            Incoming assembly = channel.incoming.get(connection);
            // An assembly that has received no chunk for more than 60 seconds is dropped.
            // remove(connection, assembly) leaves a newer assembly for the same connection in
            // place.
            if (assembly != null && System.nanoTime() - assembly.lastReceive > 60_000_000_000L) {
                channel.incoming.remove(connection, assembly);
            }
        }
    }

    /**
     * Flushes every online player's connection, then forgets the queues and assemblies of closed
     * connections on every channel.
     */
    public static void flush(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            flush(player.connection.getConnection());
        }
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

    // Drops transfer state for disconnected connections and for connections owned by the given server.
    public static void clear(MinecraftServer server) {
        for (PayloadTransferChannel channel : CHANNELS) {
            // Keys from both maps are copied, so a connection with only incoming or only outgoing
            // state is still checked.
            HashSet<Connection> connections = new HashSet<>(channel.outgoing.keySet());
            connections.addAll(channel.incoming.keySet());
            for (Connection connection : connections) {
                if (connection.isConnected()
                        && (!(connection.getPacketListener() instanceof ServerGamePacketListenerImpl listener)
                        || listener.player.server != server)) {
                    continue;
                }
                clear(connection);
            }
        }
    }

    /**
     * Sends without deferral, so a full queue throws.
     */
    private void send(Connection connection, RegistryAccess registries, CustomPacketPayload payload,
                      PacketFlow flow, Consumer<CustomPacketPayload> sender, Object key) {
        send(connection, registries, payload, flow, sender, key, false);
    }

    /**
     * Returns false only when a keyed budget is not ready or, with defer, when the queue is full.
     * Otherwise it delivers directly, queues, or throws.
     */
    private boolean send(Connection connection, RegistryAccess registries, CustomPacketPayload payload,
                      PacketFlow flow, Consumer<CustomPacketPayload> sender, Object key,
                      boolean defer) {
        Route<?> route = routes.get(payload.type().id());
        // Unrouted payloads are sent as they are, with no size check and no ordering against
        // queued transfers.
        if (route == null) {
            sender.accept(payload);
            return true;
        }
        if (route.flow != flow) throw new IllegalArgumentException("Invalid payload direction");
        // Encoding happens before the queue lock is taken; the buffer's 16 MiB maximum bounds a
        // single payload.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(256, 16 << 20), registries);
        byte[] bytes;
        try {
            route.encode(buf, payload);
            bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
        } finally {
            buf.release();
        }

        Outgoing queue = outgoing.computeIfAbsent(connection, ignored -> new Outgoing());
        synchronized (queue) {
            // A keyed send whose budget is not ready returns false even when defer is off.
            if (key != null && !queue.budget.ready(key)) return false;
            // A direct send happens only when nothing is queued, so a small payload never
            // overtakes earlier ones still waiting in chunks.
            if (queue.pending.isEmpty() && bytes.length <= 24 << 10) {
                sender.accept(payload);
                return true;
            }
        // Allows up to 32 MiB queued. With 30 MiB already queued, a 3 MiB payload fails because 30
        // > 32 − 3 = 29.
        if (queue.bytes > (16 << 20) * 2 - bytes.length) {
                if (defer) return false;
                throw new IllegalArgumentException("Payload transfer queue is full");
            }
            Transfer transfer = new Transfer(payload.type().id(), bytes, sender, key);
            if (!queue.budget.reserve(transfer.reservation, bytes.length)) {
                if (defer) return false;
                throw new IllegalArgumentException("Payload transfer queue is full");
            }
            queue.pending.add(transfer);
            queue.bytes += bytes.length;
            return true;
        }
    }

    /**
     * Runs on the main thread via enqueueWork. Each chunk's route must be registered for the
     * direction the chunk arrived on, and a chunk for a different route while an assembly is open
     * throws.
     */
    private void handle(Chunk chunk, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Route<?> route = routes.get(chunk.route);
            if (route == null || route.flow != ctx.flow()) {
                throw new IllegalArgumentException("Unregistered payload transfer");
            }
            Incoming assembly = incoming.computeIfAbsent(ctx.connection(), ignored -> new Incoming(chunk.route));
            if (!assembly.route.equals(chunk.route)) throw new IllegalArgumentException("Overlapping payload routes");
            assembly.lastReceive = System.nanoTime();
            // receive returns null until every byte of the transfer has arrived. The completed
            // bytes are then decoded once, and the assembly is removed so the next transfer starts
            // fresh.
            byte[] bytes = assembly.buffer.receive(chunk.id, chunk.total, chunk.offset, chunk.data, assembly.lastReceive);
            if (bytes == null) return;
            incoming.remove(ctx.connection());
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), ctx.player().registryAccess());
            try {
                route.handle(buf, ctx);
            } finally {
                buf.release();
            }
        });
    }

    /**
     * The field order here must match decodeChunk.
     */
    private void encodeChunk(RegistryFriendlyByteBuf buf, Chunk chunk) {
        buf.writeResourceLocation(chunk.route);
        buf.writeUUID(chunk.id);
        buf.writeVarInt(chunk.total);
        buf.writeVarInt(chunk.offset);
        buf.writeByteArray(chunk.data);
    }

    private Chunk decodeChunk(RegistryFriendlyByteBuf buf) {
        // Reading caps each chunk's data at 24 KiB, the same size flush splits on, so a larger
        // chunk fails to decode.
        return new Chunk(type, buf.readResourceLocation(), buf.readUUID(), buf.readVarInt(), buf.readVarInt(),
                buf.readByteArray(24 << 10));
    }

    /**
     * Per-connection send state, always accessed while synchronized on the instance. encoding maps
     * a key to the token of its current asynchronous attempt, pending holds transfers in send
     * order, budget tracks reservations up to 33554432 bytes, and bytes totals the full lengths of
     * unfinished transfers.
     */
    private static final class Outgoing {
        private final Map<Object, UUID> encoding = new HashMap<>();
        private final ArrayDeque<Transfer> pending = new ArrayDeque<>();
        private final PayloadTransferBudget<Object> budget = new PayloadTransferBudget<>(33554432L);
        private int bytes;
    }

    private static final class Transfer {
        private final UUID id = UUID.randomUUID();
        private final ResourceLocation route;
        private final byte[] bytes;
        private final Consumer<CustomPacketPayload> sender;
        private final Object key;
        private final Object reservation;
        /**
         * Index of the first byte not yet sent; 0 means no chunk has gone out yet.
         */
        private int offset;

        private Transfer(ResourceLocation route, byte[] bytes, Consumer<CustomPacketPayload> sender, Object key) {
            this.route = route;
            this.bytes = bytes;
            this.sender = sender;
            this.key = key;
            // Unkeyed transfers reserve under their own random id, so each gets a separate budget
            // entry, while keyed transfers share the key's entry.
            this.reservation = key == null ? id : key;
        }
    }

    private static final class Incoming {
        private final ResourceLocation route;
        private final PayloadTransferBuffer buffer = new PayloadTransferBuffer();
        /**
         * System.nanoTime of the latest chunk, compared by flush against the 60-second timeout.
         */
        private long lastReceive;

        private Incoming(ResourceLocation route) { this.route = route; }
    }

    /**
     * One slice of a transfer: id groups the slices, total is the full length, and offset is where
     * data begins within it.
     */
    private record Chunk(CustomPacketPayload.Type<Chunk> type, ResourceLocation route, UUID id,
                         int total, int offset, byte[] data) implements CustomPacketPayload {
    }

    private record Route<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                       IPayloadHandler<T> handler, PacketFlow flow) {
        private void encode(RegistryFriendlyByteBuf buf, CustomPacketPayload payload) {
            // Unchecked cast. Callers look the route up by payload.type().id(), so the payload
            // matches the codec's type.
            codec.encode(buf, (T) payload);
        }

        private void handle(RegistryFriendlyByteBuf buf, IPayloadContext ctx) {
            T payload = codec.decode(buf);
            // Requiring the buffer to be fully consumed rejects transfers whose bytes do not match
            // the codec exactly.
            if (buf.isReadable()) throw new IllegalArgumentException("Trailing payload bytes");
            handler.handle(payload, ctx);
        }
    }
}
