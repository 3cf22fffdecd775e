package com.solraro.gadgetsandgizmos.lib.network;

import com.solraro.gadgetsandgizmos.lib.menuconfig.MenuConfigTarget;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Request/snapshot channel for sending block entity data to clients. */
public final class BlockEntitySnapshotChannel {
    public static final int INLINE_BYTES = 32 * 1024;

    /** Tag key that marks a snapshot as deferred. */
    private static final String DEFERRED = "DeferredClientSnapshot";

    private final PayloadTransferChannel transport;
    private final CustomPacketPayload.Type<Request> requestType;
    private final CustomPacketPayload.Type<Snapshot> snapshotType;
    private final BiFunction<ServerPlayer, MenuConfigTarget, BlockEntity> resolver;
    /**
     * Per connection, the game time of the last accepted request for each target. Weak keys let
     * closed connections drop out without explicit cleanup.
     */
    private final Map<Connection, Map<MenuConfigTarget, Long>> requests = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Both stay no-ops until installClient runs, so a request made before then is silently
     * discarded.
     */
    private Consumer<CustomPacketPayload> clientSender = payload -> {};
    private BiConsumer<MenuConfigTarget, CompoundTag> clientHandler = (target, data) -> {};

    public BlockEntitySnapshotChannel(
            PayloadTransferChannel transport,
            ResourceLocation id,
            BiFunction<ServerPlayer, MenuConfigTarget, BlockEntity> resolver) {
        this.transport = transport;
        this.resolver = resolver;
        // The request type id is the snapshot id with "_request" added to its path, so both
        // payload types come from one id.
        requestType = new CustomPacketPayload.Type<>(id.withPath(id.getPath() + "_request"));
        snapshotType = new CustomPacketPayload.Type<>(id);
    }

    public void register(PayloadRegistrar registrar) {
        transport.playToServer(
                registrar,
                requestType,
                StreamCodec.of(
                        (buf, request) -> {
                            buf.writeResourceLocation(request.dimension);
                            MenuConfigTarget.STREAM_CODEC.encode(buf, request.target);
                        },
                        buf -> new Request(
                                requestType,
                                buf.readResourceLocation(),
                                MenuConfigTarget.STREAM_CODEC.decode(buf))),
                (req, ctx) -> ctx.enqueueWork(() -> {
                    // Runs on the main thread via enqueueWork, so the checks below and the
                    // resolver see a consistent level.
                    if (!(ctx.player() instanceof ServerPlayer player)) return;
                    // Drop stale dimensions and duplicate requests while one is already queued.
                    if (!player.level().dimension().location().equals(req.dimension)) return;
                    // The request record is the dedup key, so a request equal in type, dimension
                    // and target to a snapshot that is still queued for this connection is
                    // dropped.
                    if (transport.isPending(player, req)) return;
                    long now = player.serverLevel().getGameTime();
                    Map<MenuConfigTarget, Long> seen = requests.computeIfAbsent(
                            ctx.connection(), ignored -> new LinkedHashMap<>());
                    Long prev = seen.get(req.target);
                    // Rate limit repeated requests for the same target per connection.
                    if (prev != null && now >= prev && now - prev < 10) return;
                    // Caps the table at 128 targets by evicting the oldest inserted one. This also
                    // happens when the incoming target is already present.
                    if (seen.size() >= 128) seen.remove(seen.keySet().iterator().next());
                    seen.put(req.target, now);
                    BlockEntity entity = resolver.apply(player, req.target);
                    // Targets that resolve to nothing, or to a block entity without Source, get no
                    // reply.
                    if (entity instanceof Source source) {
                        // Passing the request as the key makes isPending report it until its last
                        // chunk has been sent.
                        transport.sendToPlayer(
                                player,
                                new Snapshot(
                                        snapshotType,
                                        req.dimension,
                                        req.target,
                                        source.clientSnapshot(player.registryAccess())),
                                req);
                    }
                }));
        transport.playToClient(
                registrar,
                snapshotType,
                StreamCodec.of(
                        (buf, snapshot) -> {
                            buf.writeResourceLocation(snapshot.dimension);
                            MenuConfigTarget.STREAM_CODEC.encode(buf, snapshot.target);
                            // The tag is gzip-compressed, so the transfer channel carries
                            // compressed bytes.
                            CompressedTagCodec.write(buf, snapshot.data);
                        },
                        buf -> new Snapshot(
                                snapshotType,
                                buf.readResourceLocation(),
                                MenuConfigTarget.STREAM_CODEC.decode(buf),
                                CompressedTagCodec.read(buf))),
                (snapshot, ctx) -> ctx.enqueueWork(() -> {
                    // Ignore snapshots for a dimension the player is no longer in.
                    if (!ctx.player().level().dimension().location().equals(snapshot.dimension)) return;
                    clientHandler.accept(snapshot.target, snapshot.data);
                }));
    }

    /**
     * Call on the client side. The sender must deliver Request payloads to the server, and the
     * handler receives every accepted snapshot.
     */
    public void installClient(
            Consumer<CustomPacketPayload> sender,
            BiConsumer<MenuConfigTarget, CompoundTag> handler) {
        clientSender = sender;
        clientHandler = handler;
    }

    /**
     * Marks a tag. isDeferred returns false for tags that never got the mark, because a missing
     * boolean reads as false.
     */
    public static void defer(CompoundTag tag) {
        tag.putBoolean(DEFERRED, true);
    }

    public static boolean isDeferred(CompoundTag tag) {
        return tag.getBoolean(DEFERRED);
    }

    public void request(MenuConfigTarget target, ResourceLocation dimension) {
        clientSender.accept(new Request(requestType, dimension, target));
    }

    /**
     * Implemented by block entities that can produce their full client-side data on request.
     */
    public interface Source {
        CompoundTag clientSnapshot(HolderLookup.Provider registries);
    }

    /**
     * Record equality over type, dimension and target is what lets a request act as the
     * pending-transfer key.
     */
    private record Request(
            CustomPacketPayload.Type<Request> type,
            ResourceLocation dimension,
            MenuConfigTarget target) implements CustomPacketPayload {
    }

    private record Snapshot(
            CustomPacketPayload.Type<Snapshot> type,
            ResourceLocation dimension,
            MenuConfigTarget target,
            CompoundTag data) implements CustomPacketPayload {
    }
}
