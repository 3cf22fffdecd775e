/*
 * Lets a client ask the server to open a remote view at the source of its current interaction
 * cursor. The payload carries no data, so the unit codec writes nothing. All the work is deferred
 * to the game thread through enqueueWork.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client request to open a remote view at the source of the player's interaction cursor. */
public record ViewInteractionTakeoverPayload() implements CustomPacketPayload {
    public static final Type<ViewInteractionTakeoverPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "view_interaction_takeover"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ViewInteractionTakeoverPayload> STREAM_CODEC = StreamCodec.unit(new ViewInteractionTakeoverPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ViewInteractionTakeoverPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player user = ctx.player();
            // Requests without a server player, or from a player who has no cursor, are ignored.
            if (!(user instanceof ServerPlayer player)) return;
            var cursor = ViewInteractionContext.cursor(player);
            if (cursor != null) RemoteViewSessions.open(player, cursor.source());
        });
    }
}
