/*
 * A clientbound payload describing one sound playback: world position, volume, pitch, loop and
 * stop flags, an optional sub-level with local coordinates, and an update-only flag. It registers
 * itself on the mod bus and passes received payloads to a client class looked up by name, so this
 * type can load without that class present. The codec writes local coordinates only when a
 * sub-level is set, and reads the final flag only if bytes remain.
 */
package com.solraro.gadgetsandgizmos.lib.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "gadgetsngizmos", bus = EventBusSubscriber.Bus.MOD)
public record SpatialSoundPayload(String playbackId, String soundId, double x, double y, double z,
                                  float volume, float pitch, boolean loop, boolean stop,
                                  @Nullable UUID subLevelId, double localX, double localY,
                                  double localZ, boolean updateOnly) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SpatialSoundPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "graph_sound"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpatialSoundPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> encode(buffer, payload),
            buffer -> decode(buffer));

    public SpatialSoundPayload(String playbackId, String soundId, double x, double y, double z,
                               float volume, float pitch, boolean loop, boolean stop,
                               @Nullable UUID subLevelId, double localX, double localY,
                               double localZ) {
        // Defaults updateOnly to false.
        this(playbackId, soundId, x, y, z, volume, pitch, loop, stop, subLevelId, localX, localY, localZ, false);
    }

    public SpatialSoundPayload(String playbackId, String soundId, double x, double y, double z,
                               float volume, float pitch, boolean loop, boolean stop) {
        // With no sub-level, the local coordinates repeat the world position, which matches what
        // decode produces.
        this(playbackId, soundId, x, y, z, volume, pitch, loop, stop, null, x, y, z);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent evt) {
        // Registered as clientbound only and handled directly on arrival.
        evt.registrar("1").playToClient(TYPE, STREAM_CODEC,
                (payload, ctx) -> handle(payload, ctx));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(SpatialSoundPayload payload, IPayloadContext ctx) {
        // ReflectiveOperationException also covers exceptions thrown inside the client's handle
        // method, so a missing class or any failure there is silently ignored and no sound plays.
        ctx.enqueueWork(() -> {
            try {
                Class<?> client = Class.forName(
                        "com.solraro.gadgetsandgizmos.lib.client.sound.SpatialSoundClient");
                client.getMethod("handle", SpatialSoundPayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException ignored) {
            }
        });
    }

    private static void encode(RegistryFriendlyByteBuf buffer, SpatialSoundPayload payload) {
        // Strings longer than 256 characters make writeUtf throw, matching the same limit on read.
        buffer.writeUtf(payload.playbackId(), 256);
        buffer.writeUtf(payload.soundId(), 256);
        buffer.writeDouble(payload.x());
        buffer.writeDouble(payload.y());
        buffer.writeDouble(payload.z());
        buffer.writeFloat(payload.volume());
        buffer.writeFloat(payload.pitch());
        buffer.writeBoolean(payload.loop());
        buffer.writeBoolean(payload.stop());
        // Presence flag: the UUID and local coordinates follow only when a sub-level is set.
        buffer.writeBoolean(payload.subLevelId() != null);
        if (payload.subLevelId() != null) {
            buffer.writeUUID(payload.subLevelId());
            buffer.writeDouble(payload.localX());
            buffer.writeDouble(payload.localY());
            buffer.writeDouble(payload.localZ());
        }
        // Written last so that decode can treat it as optional.
        buffer.writeBoolean(payload.updateOnly());
    }

    private static SpatialSoundPayload decode(RegistryFriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the nine reads happen in wire
        // order. This instance only holds the fixed fields until the rest are read.
        SpatialSoundPayload fixed = new SpatialSoundPayload(
                buffer.readUtf(256), buffer.readUtf(256),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readFloat(), buffer.readFloat(), buffer.readBoolean(), buffer.readBoolean());
        UUID subLevel = buffer.readBoolean() ? buffer.readUUID() : null;
        // Without a sub-level nothing was written for local coordinates, so the world position is
        // reused.
        double localX = subLevel == null ? fixed.x() : buffer.readDouble();
        double localY = subLevel == null ? fixed.y() : buffer.readDouble();
        double localZ = subLevel == null ? fixed.z() : buffer.readDouble();
        // A buffer that ends after the coordinates decodes updateOnly as false.
        return new SpatialSoundPayload(
                fixed.playbackId(), fixed.soundId(), fixed.x(), fixed.y(), fixed.z(),
                fixed.volume(), fixed.pitch(), fixed.loop(), fixed.stop(),
                subLevel, localX, localY, localZ,
                buffer.isReadable() && buffer.readBoolean());
    }
}
