/*
 * Runs a three-step item selection exchange. The client sends Begin with an id, a slot and a
 * token. If ItemSelectionConfig.begin returns an edit, the server replies with Opened carrying the
 * current selection. The client passes that to the installed handler and later sends Save with the
 * token and the new list, which the server hands to ItemSelectionConfig.apply. Selection lists are
 * capped at 64 ids on both write and read and are frozen on construction. The client handler is
 * shared static state; until it is set, Opened packets are dropped.
 */
package com.solraro.gadgetsandgizmos.lib.network;

import com.solraro.gadgetsandgizmos.lib.item.ItemSelectionConfig;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Self-contained payload set for the item selection flow.
 */
@EventBusSubscriber(modid = "gadgetsngizmos", bus = EventBusSubscriber.Bus.MOD)
public final class ItemSelectionPackets {
    /**
     * The default ignores every Opened packet, so a client that never calls clientHandler sees
     * nothing.
     */
    private static Consumer<Opened> clientHandler = ignored -> {};

    private ItemSelectionPackets() {}

    public static void clientHandler(Consumer<Opened> handler) {
        // Rejecting null here means the accept call in the Opened handler never meets a null
        // consumer.
        clientHandler = Objects.requireNonNull(handler);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // All three payloads share protocol version 1 and are registered together.
        final var registrar = event.registrar("1");
        registrar.playToServer(Begin.TYPE, Begin.STREAM_CODEC, (request, ctx) ->
                ctx.enqueueWork(() -> {
                    // Work from anything but a ServerPlayer is dropped without a reply.
                    if (!(ctx.player() instanceof ServerPlayer player)) return;
                    var edit = ItemSelectionConfig.begin(player, request.id, request.slot, request.token);
                    // A null edit means begin declined the request; the client gets no answer at
                    // all.
                    if (edit != null)
                        PacketDistributor.sendToPlayer(player, new Opened(edit.id(), edit.token(), edit.selected()));
                }));
        registrar.playToClient(Opened.TYPE, Opened.STREAM_CODEC, (opened, ctx) ->
                ctx.enqueueWork(() -> clientHandler.accept(opened)));
        registrar.playToServer(Save.TYPE, Save.STREAM_CODEC, (save, ctx) ->
                ctx.enqueueWork(() -> {
                    // Only the token ties this Save to an edit started by Begin; whatever apply
                    // does with it is left to ItemSelectionConfig.
                    if (ctx.player() instanceof ServerPlayer player) ItemSelectionConfig.apply(player, save.token, save.selected);
                }));
    }

    /**
     * Generic so each record gets a Type typed to itself, all under the gadgetsngizmos namespace.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", path));
    }

    private static void writeIds(RegistryFriendlyByteBuf buf, List<ResourceLocation> ids) {
        // The writer fails with 65 or more ids rather than sending a list that readIds would
        // reject on the other side.
        if (ids.size() > 64) throw new IllegalArgumentException("Too many item selections");
        buf.writeVarInt(ids.size());
        ids.forEach(buf::writeResourceLocation);
    }

    private static List<ResourceLocation> readIds(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // Mirrors the write cap; rejecting a negative count here also keeps the ArrayList capacity
        // from being negative.
        if (size < 0 || size > 64) throw new DecoderException("Too many item selections");
        var ids = new ArrayList<ResourceLocation>(size);
        for (int i = 0; i < size; i++) ids.add(buf.readResourceLocation());
        return ids;
    }

    public record Begin(ResourceLocation id, int slot, UUID token) implements CustomPacketPayload {
        public static final Type<Begin> TYPE = ItemSelectionPackets.type("item_selection_begin");
        public static final StreamCodec<RegistryFriendlyByteBuf, Begin> STREAM_CODEC = StreamCodec.of(
                (buf, packet) -> {
                    buf.writeResourceLocation(packet.id);
                    buf.writeVarInt(packet.slot);
                    buf.writeUUID(packet.token);
                },
                buf -> new Begin(buf.readResourceLocation(), buf.readVarInt(), buf.readUUID())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Opened(ResourceLocation id, UUID token, List<ResourceLocation> selected) implements CustomPacketPayload {
        public static final Type<Opened> TYPE = ItemSelectionPackets.type("item_selection_opened");
        public static final StreamCodec<RegistryFriendlyByteBuf, Opened> STREAM_CODEC = StreamCodec.of(
                (buf, packet) -> {
                    buf.writeResourceLocation(packet.id);
                    buf.writeUUID(packet.token);
                    writeIds(buf, packet.selected);
                },
                buf -> new Opened(buf.readResourceLocation(), buf.readUUID(), readIds(buf))
        );

        /**
         * Makes the list unmodifiable, apart from the caller's, and free of null entries, since
         * List.copyOf throws on them.
         */
        public Opened { selected = List.copyOf(selected); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Save(UUID token, List<ResourceLocation> selected) implements CustomPacketPayload {
        public static final Type<Save> TYPE = ItemSelectionPackets.type("item_selection_save");
        public static final StreamCodec<RegistryFriendlyByteBuf, Save> STREAM_CODEC = StreamCodec.of(
                (buf, packet) -> {
                    buf.writeUUID(packet.token);
                    writeIds(buf, packet.selected);
                },
                buf -> new Save(buf.readUUID(), readIds(buf))
        );

        public Save { selected = List.copyOf(selected); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
