/*
 * Defines an empty keep-alive message. Its codec writes no bytes and decodes to one shared
 * instance. When the message is received, the handler queues work with enqueueWork, and that work
 * refreshes the sending server player's view interaction through ViewInteractionContext.keepAlive.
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

    public static void handle(ViewInteractionKeepAlivePayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Only a ServerPlayer sender counts, and any other context player is ignored.
            if (ctx.player() instanceof ServerPlayer player) ViewInteractionContext.keepAlive(player);
        });
    }
}
