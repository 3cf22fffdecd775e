/*
 * Carries one client-requested action for the player's remote view session as a single enum. The
 * server handler runs on the main thread, does nothing unless the context player is a
 * ServerPlayer, and sends flashlight and interact requests to RemoteViewSessions. A raycast
 * request is answered by sending a RemoteViewRaycastPayload back to the same player.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client request for a remote view action: flashlight toggle, raycast or interaction. */
public record RemoteViewActionPayload(Action action) implements CustomPacketPayload {
    /**
     * writeEnum and readEnum encode by ordinal, so reordering these constants changes the wire
     * format.
     */
    public enum Action { FLASHLIGHT, RAYCAST, INTERACT }
    public static final CustomPacketPayload.Type<RemoteViewActionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "remote_view_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteViewActionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> buf.writeEnum(msg.action()),
            buf -> new RemoteViewActionPayload(buf.readEnum(Action.class)));

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RemoteViewActionPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                if (msg.action() == Action.FLASHLIGHT) RemoteViewSessions.toggleFlashlight(player);
                else if (msg.action() == Action.INTERACT) RemoteViewSessions.interact(player);
                else {
                    // Any action other than FLASHLIGHT and INTERACT lands here, so RAYCAST is the
                    // remaining case; nothing is sent if either the result or the session's source
                    // is null.
                    ViewRaycast.Result result = RemoteViewSessions.raycast(player);
                    ViewReference ref = RemoteViewSessions.source(player);
                    if (result != null && ref != null) PacketDistributor.sendToPlayer(player,
                            new RemoteViewRaycastPayload(ref.toTag(), result.hit(), result.position(), result.distance()));
                }
            }
        });
    }
}
