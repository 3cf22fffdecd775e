/*
 * Lets a client with an open Create schedule menu ask the server for destination suggestions. The
 * client sends a Request with the menu's container id and a token. On the main thread the server
 * checks that the player's open menu matches and that the schedule item implements
 * ScheduleDestinationProvider, normalizes its list, and replies with a Response that echoes the id
 * and token. Responses on the client go to whatever consumer was passed to clientHandler; by
 * default they are dropped. Both sides cap the list at MAX_DESTINATIONS entries and names at
 * MAX_NAME_LENGTH characters.
 */
package com.solraro.gadgetsandgizmos.lib.create.schedule;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.simibubi.create.content.trains.schedule.ScheduleMenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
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
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@OptionalSubscriber(modid = "gadgetsngizmos", bus = EventBusSubscriber.Bus.MOD)
public final class ScheduleDestinationPackets {
    /** Largest accepted destination list. */
    public static final int MAX_DESTINATIONS = 512;
    /** Longest accepted destination name. */
    public static final int MAX_NAME_LENGTH = 256;

    /**
     * The no-op default means responses that arrive before a handler is installed are discarded;
     * null handlers are rejected.
     */
    private static Consumer<Response> clientHandler = response -> {};

    private ScheduleDestinationPackets() {
    }

    public static void clientHandler(Consumer<Response> handler) {
        clientHandler = Objects.requireNonNull(handler);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Client and server must register the same payload version string.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(
                Request.TYPE,
                Request.STREAM_CODEC,
                (request, ctx) -> ctx.enqueueWork(() -> {
                    // Stale or mismatched requests, such as one for a menu already closed, get no
                    // reply at all.
                    if (!(ctx.player() instanceof ServerPlayer player))
                        return;
                    if (!(player.containerMenu instanceof ScheduleMenu menu)
                            || menu.containerId != request.containerId())
                        return;
                    if (!(menu.contentHolder.getItem() instanceof ScheduleDestinationProvider provider))
                        return;
                    // The provider receives the menu's held schedule stack; normalizing here keeps
                    // the reply within what encode accepts.
                    List<ScheduleDestinationProvider.Destination> destinations =
                            normalize(provider.scheduleDestinations(player, menu.contentHolder));
                    PacketDistributor.sendToPlayer(player,
                            new Response(request.containerId(), request.token(), destinations));
                }));
        registrar.playToClient(
                Response.TYPE,
                Response.STREAM_CODEC,
                (response, ctx) -> ctx.enqueueWork(() -> clientHandler.accept(response)));
    }

    /** Keeps the nearest entry for each valid name, ordered by distance then name. */
    public static List<ScheduleDestinationProvider.Destination> normalize(
            List<ScheduleDestinationProvider.Destination> destinations) {
        if (destinations == null)
            return List.of();
        // Sorting by distance, then name, before putIfAbsent keeps the nearest entry for each
        // name, and the insertion order preserves that sort. For example, (B,5), (A,5), (B,2)
        // sorts to (B,2), (A,5), (B,5) and yields [B:2, A:5]. Null entries and names that are
        // null, blank or longer than MAX_NAME_LENGTH are dropped first.
        LinkedHashMap<String, ScheduleDestinationProvider.Destination> nearest = new LinkedHashMap<>();
        destinations.stream()
                .filter(Objects::nonNull)
                .filter(destination -> destination.name() != null
                        && !destination.name().isBlank()
                        && destination.name().length() <= MAX_NAME_LENGTH)
                .sorted(Comparator.comparingInt(ScheduleDestinationProvider.Destination::distance)
                        .thenComparing(ScheduleDestinationProvider.Destination::name))
                .forEach(destination -> nearest.putIfAbsent(destination.name(), destination));
        // The cap applies after duplicates are removed, so up to 512 distinct names survive.
        return nearest.values().stream().limit(MAX_DESTINATIONS).toList();
    }

    public record Request(int containerId, UUID token) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "schedule_destinations_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> STREAM_CODEC = StreamCodec.of(
                (buf, request) -> {
                    buf.writeVarInt(request.containerId());
                    buf.writeUUID(request.token());
                },
                buf -> new Request(buf.readVarInt(), buf.readUUID()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Response(int containerId, UUID token,
            List<ScheduleDestinationProvider.Destination> destinations) implements CustomPacketPayload {
        public Response {
            // The copy makes the record immutable and fails on a null list or null entries.
            destinations = List.copyOf(destinations);
        }

        public static final Type<Response> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "schedule_destinations_response"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Response> STREAM_CODEC = StreamCodec.of(
                Response::encode, Response::decode);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        private static void encode(RegistryFriendlyByteBuf buf, Response response) {
            // Oversized lists fail instead of being truncated; writeUtf likewise fails on names
            // over MAX_NAME_LENGTH.
            if (response.destinations().size() > MAX_DESTINATIONS)
                throw new IllegalArgumentException("Too many schedule destinations");
            buf.writeVarInt(response.containerId());
            buf.writeUUID(response.token());
            buf.writeVarInt(response.destinations().size());
            for (ScheduleDestinationProvider.Destination destination : response.destinations()) {
                buf.writeUtf(destination.name(), MAX_NAME_LENGTH);
                buf.writeVarInt(destination.distance());
            }
        }

        private static Response decode(RegistryFriendlyByteBuf buf) {
            int containerId = buf.readVarInt();
            UUID token = buf.readUUID();
            int count = buf.readVarInt();
            // Reject impossible lengths before allocating their backing list.
            if (count < 0 || count > MAX_DESTINATIONS)
                throw new IllegalArgumentException("Invalid schedule destination count");
            // A count accepted by the check above is at most 512, so the list capacity is bounded.
            List<ScheduleDestinationProvider.Destination> destinations = new ArrayList<>(count);
            for (int idx = 0; idx < count; idx++)
                destinations.add(new ScheduleDestinationProvider.Destination(
                        buf.readUtf(MAX_NAME_LENGTH), buf.readVarInt()));
            return new Response(containerId, token, destinations);
        }
    }
}
