package com.solraro.gadgetsandgizmos.lib.view;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** One client input frame for the player's remote view session (unsequenced), or the request to leave it. */
public record RemoteViewPayload(double pan, double tilt, double zoom, boolean exit) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RemoteViewPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "remote_view_input"));
    /** Wire order: pan, tilt, zoom as doubles, then the exit flag. */
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteViewPayload> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> { buf.writeDouble(msg.pan()); buf.writeDouble(msg.tilt()); buf.writeDouble(msg.zoom()); buf.writeBoolean(msg.exit()); },
            buf -> new RemoteViewPayload(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readBoolean()));

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Only server players are handled, on the main thread. */
    public static void handle(RemoteViewPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) RemoteViewSessions.input(player, msg);
        });
    }
}
