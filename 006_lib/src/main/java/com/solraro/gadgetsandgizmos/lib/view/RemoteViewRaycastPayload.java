/*
 * Sends one raycast outcome from the server to a viewer: the source tag, whether something was
 * hit, the hit position and the distance. The client reacts through a handler registered at
 * runtime; until one is registered, messages go to the default no-op.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Raycast result from the server to one viewer. */
public record RemoteViewRaycastPayload(CompoundTag source, boolean hit, Vec3 position, double distance) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RemoteViewRaycastPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "remote_view_raycast"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteViewRaycastPayload> STREAM_CODEC =
            StreamCodec.of(RemoteViewRaycastPayload::encode, RemoteViewRaycastPayload::decode);

    public RemoteViewRaycastPayload {
        // source must not be null, because copy() is called on it directly; that is why decode
        // replaces a missing tag with an empty one. The accessor copies again, so the stored tag
        // is never shared.
        source = source.copy();
    }
    @Override public CompoundTag source() { return source.copy(); }
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    private static Consumer<RemoteViewRaycastPayload> clientHandler = msg -> { };
    public static void registerClientHandler(Consumer<RemoteViewRaycastPayload> handler) {
        clientHandler = Objects.requireNonNull(handler);
    }

    /**
     * Position goes as three doubles between the hit flag and the distance; decode reads in
     * exactly this order.
     */
    private static void encode(RegistryFriendlyByteBuf buf, RemoteViewRaycastPayload msg) {
        buf.writeNbt(msg.source);
        buf.writeBoolean(msg.hit);
        buf.writeDouble(msg.position.x);
        buf.writeDouble(msg.position.y);
        buf.writeDouble(msg.position.z);
        buf.writeDouble(msg.distance);
    }

    private static RemoteViewRaycastPayload decode(RegistryFriendlyByteBuf buf) {
        CompoundTag source = buf.readNbt();
        // Java evaluates arguments left to right, so the reads follow encode's order: hit, then x,
        // y, z, then distance.
        return new RemoteViewRaycastPayload(source == null ? new CompoundTag() : source, buf.readBoolean(),
            new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readDouble());
    }

    public static void handle(RemoteViewRaycastPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> clientHandler.accept(msg));
    }
}
