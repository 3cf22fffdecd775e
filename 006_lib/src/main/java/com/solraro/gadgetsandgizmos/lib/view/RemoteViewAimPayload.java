/*
 * Sends the server's aim (pan, tilt, fov) for a view source, identified by an NBT tag, to the
 * client along with the input sequence number it reflects. Client handling is pluggable: a
 * registered consumer receives each message, and until one is registered messages go to a no-op.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server's aim state for a view source, tagged with an input sequence number, sent to the client. */
public record RemoteViewAimPayload(CompoundTag source, long sequence, ViewRig.State aim) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RemoteViewAimPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "remote_view_aim"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteViewAimPayload> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> { buf.writeNbt(msg.source()); buf.writeVarLong(msg.sequence());
                buf.writeDouble(msg.aim().pan()); buf.writeDouble(msg.aim().tilt()); buf.writeDouble(msg.aim().fov()); },
            buf -> new RemoteViewAimPayload(buf.readNbt(), buf.readVarLong(),
                    new ViewRig.State(buf.readDouble(), buf.readDouble(), buf.readDouble())));

    /**
     * A null source becomes an empty tag and any other is copied; the accessor copies again, so
     * callers never share the stored tag.
     */
    public RemoteViewAimPayload {
        source = source == null ? new CompoundTag() : source.copy();
    }
    @Override public CompoundTag source() { return source.copy(); }
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    private static Consumer<RemoteViewAimPayload> client = msg -> { };
    public static void registerClientHandler(Consumer<RemoteViewAimPayload> handler) {
        client = Objects.requireNonNull(handler);
    }
    /**
     * Runs the registered handler on the main thread through enqueueWork.
     */
    public static void handle(RemoteViewAimPayload msg, IPayloadContext ctx) { ctx.enqueueWork(() -> client.accept(msg)); }
}
