/*
 * Carries a source tag, a target tag and a block-use flag over the network, and hands each decoded
 * payload to one process-wide client callback. The stream codec fixes the wire order. The compact
 * constructor and the accessors copy the tags. handle defers the callback onto the game thread.
 * Until registerClientHandler runs, payloads are dropped by the no-op default.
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

/**
 * Server-to-client request for one view interaction, passed to the registered client handler.
 */
public record ViewInteractionPayload(
        CompoundTag source,
        CompoundTag target,
        boolean useBlock
) implements CustomPacketPayload {
    public static final Type<ViewInteractionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "view_interaction"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ViewInteractionPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, msg) -> {
                buffer.writeNbt(msg.source);
                buffer.writeNbt(msg.target);
                buffer.writeBoolean(msg.useBlock);
            },
            buffer -> new ViewInteractionPayload(read(buffer), read(buffer), buffer.readBoolean())
    );

    /**
     * Stays a no-op until registerClientHandler replaces it, and every payload shares it.
     */
    private static Consumer<ViewInteractionPayload> client = ignored -> {
    };

    /**
     * Copying here and in the accessors keeps callers from changing the stored tags.
     */
    public ViewInteractionPayload {
        source = source.copy();
        target = target.copy();
    }

    @Override
    public CompoundTag source() {
        return source.copy();
    }

    @Override
    public CompoundTag target() {
        return target.copy();
    }

    private static CompoundTag read(RegistryFriendlyByteBuf buffer) {
        var tag = buffer.readNbt();
        // An absent tag decodes as an empty tag, so the tags are never null after decoding.
        return tag == null ? new CompoundTag() : tag;
    }

    public static void registerClientHandler(Consumer<ViewInteractionPayload> handler) {
        client = Objects.requireNonNull(handler);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ViewInteractionPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> client.accept(msg));
    }
}
