package com.solraro.gadgetsandgizmos.lib.view;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells a player that their remote view session started (active, with the source's reference tag)
 * or ended (inactive, empty tag).
 */
public record RemoteViewStatePayload(CompoundTag source, boolean active) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RemoteViewStatePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "remote_view_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteViewStatePayload> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> { buf.writeNbt(msg.source); buf.writeBoolean(msg.active()); },
            buf -> new RemoteViewStatePayload(buf.readNbt(), buf.readBoolean()));

    public RemoteViewStatePayload {
        // A null source, as read from a buffer that held none, becomes an empty tag; copies keep
        // the record from sharing a mutable tag.
        source = source == null ? new CompoundTag() : source.copy();
    }

    @Override public CompoundTag source() { return source.copy(); }
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Messages are dropped until the client registers its handler; a later one replaces it. */
    private static Consumer<RemoteViewStatePayload> client = msg -> { };

    public static void registerClientHandler(Consumer<RemoteViewStatePayload> handler) {
        client = Objects.requireNonNull(handler);
    }

    /** The registered handler runs on the main thread. */
    public static void handle(RemoteViewStatePayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> client.accept(msg));
    }
}
