// Stand-in for NeoForge: registers a mod's payload types with their codecs and handlers, written from this project's calls; not the real API.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** Which way a payload may travel. */
    public enum Direction {
        TO_SERVER, TO_CLIENT, BIDIRECTIONAL
    }

    /** One registered payload type. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            Direction direction, String version) {
    }

    private final String version;
    private final List<Registration<?>> registrations;

    public PayloadRegistrar(String version) {
        this(version, new ArrayList<>());
    }

    private PayloadRegistrar(String version, List<Registration<?>> registrations) {
        this.version = version;
        this.registrations = registrations;
    }

    /** A registrar (sharing this one's registrations) whose payloads a peer may lack. */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, registrations);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, Direction.TO_SERVER, version));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, Direction.TO_CLIENT, version));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, Direction.BIDIRECTIONAL, version));
    }

    /** A payload id may be registered once per registrar. */
    private PayloadRegistrar add(Registration<?> registration) {
        for (Registration<?> r : registrations) {
            if (r.type().id().equals(registration.type().id())) {
                throw new IllegalStateException("Payload " + registration.type().id() + " is already registered");
            }
        }
        registrations.add(registration);
        return this;
    }

    /** What was registered through this registrar (for the host and tests). */
    public List<Registration<?>> getRegistrations() {
        return Collections.unmodifiableList(registrations);
    }
}
