/*
 * Defines an empty message that, when received, opens a remote view session for the sending player
 * from the source of their current interaction cursor. The work is queued with enqueueWork.
 * Nothing happens if the sender is not a ServerPlayer or if ViewInteractionContext has no cursor
 * for them.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ViewInteractionTakeoverPayload() implements CustomPacketPayload {
    public static final Type<ViewInteractionTakeoverPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "view_interaction_takeover"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ViewInteractionTakeoverPayload> STREAM_CODEC =
            StreamCodec.unit(new ViewInteractionTakeoverPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ViewInteractionTakeoverPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            ViewInteractionContext.Cursor cursor = ViewInteractionContext.cursor(player);
            // A null cursor means there is nothing to take over.
            if (cursor != null) RemoteViewSessions.open(player, cursor.source());
        });
    }
}
