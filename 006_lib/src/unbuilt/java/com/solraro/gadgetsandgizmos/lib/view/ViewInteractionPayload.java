/*
 * Carries a source tag, a target tag and a useBlock flag, sent as two NBT tags plus a boolean.
 * Each decoded message is handed to a handler installed with registerClientHandler. The tags are
 * copied on construction and on every accessor call, so no caller shares the record's own tags.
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

public record ViewInteractionPayload(CompoundTag source, CompoundTag target, boolean useBlock) implements CustomPacketPayload {
    public static final Type<ViewInteractionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "view_interaction"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ViewInteractionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> { buf.writeNbt(msg.source); buf.writeNbt(msg.target); buf.writeBoolean(msg.useBlock); },
            buf -> new ViewInteractionPayload(read(buf), read(buf), buf.readBoolean()));
    /**
     * Until a handler is registered, this no-op default drops every message. handle reads this
     * field only when its queued work runs.
     */
    private static Consumer<ViewInteractionPayload> client = msg -> {};

    public ViewInteractionPayload {
        source = source.copy(); target = target.copy();
    }
    @Override public CompoundTag source() { return source.copy(); }
    @Override public CompoundTag target() { return target.copy(); }

    private static CompoundTag read(RegistryFriendlyByteBuf buf) {
        CompoundTag tag = buf.readNbt();
        return tag == null ? new CompoundTag() : tag;
    }

    public static void registerClientHandler(Consumer<ViewInteractionPayload> handler) {
        // Rejecting null here keeps handle from ever calling a null consumer.
        client = Objects.requireNonNull(handler);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ViewInteractionPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> client.accept(msg));
    }
}
