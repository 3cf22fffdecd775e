/*
 * Carries one frame of client view input, a sequence number with pan, tilt and zoom values, to the
 * server, where it is passed to RemoteViewSessions for the sending player on the main thread.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** One client input frame for the player's view session. */
public record RemoteViewInputPayload(long sequence, double pan, double tilt, double zoom) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RemoteViewInputPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "remote_view_predicted_input"));
    /**
     * The sequence is a varlong and the three inputs are raw doubles, written and read in record
     * component order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteViewInputPayload> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> { buf.writeVarLong(msg.sequence()); buf.writeDouble(msg.pan()); buf.writeDouble(msg.tilt()); buf.writeDouble(msg.zoom()); },
            buf -> new RemoteViewInputPayload(buf.readVarLong(), buf.readDouble(), buf.readDouble(), buf.readDouble()));

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RemoteViewInputPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Does nothing unless the context's player is a ServerPlayer.
            if (ctx.player() instanceof ServerPlayer player) RemoteViewSessions.input(player, msg);
        });
    }
}
