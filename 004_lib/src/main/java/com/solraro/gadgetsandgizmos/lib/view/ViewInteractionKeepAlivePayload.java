/*
 * Empty network message whose handler extends the sender's view interaction session. The unit
 * codec writes no bytes and always decodes to one shared instance. handle defers the work with
 * enqueueWork and acts only when the sender is a server player. With no valid session, keepAlive
 * does nothing, so a stray message has no effect.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ViewInteractionKeepAlivePayload() implements CustomPacketPayload {
    public static final Type<ViewInteractionKeepAlivePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "view_interaction_keepalive"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ViewInteractionKeepAlivePayload> STREAM_CODEC =
            StreamCodec.unit(new ViewInteractionKeepAlivePayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final ViewInteractionKeepAlivePayload msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                ViewInteractionContext.keepAlive(player);
            }
        });
    }
}
