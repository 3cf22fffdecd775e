/*
 * Carries the keyboard keys a player is holding from client to server and applies them on the
 * server thread. The encoder writes a count and then each name, capped at 64 characters. The
 * decoder rejects bad counts and bad names before any payload exists. The compact constructor
 * freezes the set, and register wires the codec to a handler that hands the keys to
 * PlayerHeldKeys.update.
 */
package com.solraro.gadgetsandgizmos.lib.network;

import com.solraro.gadgetsandgizmos.lib.control.PlayerHeldKeys;

import io.netty.handler.codec.DecoderException;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "gadgetsngizmos", bus = EventBusSubscriber.Bus.MOD)
/**
 * Client-to-server payload containing the keyboard keys currently held by the player.
 */
public record HeldKeysPayload(Set<String> keys) implements CustomPacketPayload {
    public static final int MAX_KEYS = 128;

    public static final Type<HeldKeysPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "held_keys"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HeldKeysPayload> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeVarInt(msg.keys.size());
                msg.keys.forEach(key -> buf.writeUtf(key, 64));
            },
            buf -> {
                var size = buf.readVarInt();
                // The count is checked before anything is read, so 129 or a negative varint fails
                // at once instead of driving the loop.
                if (size < 0 || size > MAX_KEYS) throw new DecoderException("Too many held keys");

                var keys = new LinkedHashSet<String>();
                for (var idx = 0; idx < size; idx++) {
                    var key = buf.readUtf(64);
                    // The name must match in full: the prefix key.keyboard. and then one or more
                    // lowercase letters, digits, dots or underscores, so key.keyboard.left.shift
                    // passes and key.mouse.left fails.
                    if (!key.matches("key\\.keyboard\\.[a-z0-9._]+")) throw new DecoderException("Invalid key name");
                    // Duplicate names collapse here, so the decoded set can be smaller than the
                    // count that was sent.
                    keys.add(key);
                }

                return new HeldKeysPayload(keys);
            });

    public HeldKeysPayload {
        // Set.copyOf yields an unmodifiable set apart from the caller's and throws on null
        // elements; its iteration order is unspecified.
        keys = Set.copyOf(keys);
        // This also guards payloads built locally, which the encoder writes without its own size
        // check.
        if (keys.size() > MAX_KEYS) throw new IllegalArgumentException("Too many keys");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }


    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent evt) {
        evt.registrar("1").playToServer(TYPE, STREAM_CODEC, (msg, ctx) -> {
            // The handler is called off the main thread, so the update is queued to run on it.
            ctx.enqueueWork(() -> PlayerHeldKeys.update(ctx.player(), msg.keys));
        });
    }
}
