/*
 * Carries one frame of positioned audio from server to client: an id, a dimension, an optional
 * scope, local and world positions, a gain, a sequence number, an action and a block of PCM bytes.
 * decode builds frames through the compact constructor, so every frame, built locally or read from
 * the wire, passes the same checks. A malformed frame fails construction and never reaches
 * playback. encode and decode walk the fields in one fixed order, with scope preceded by a
 * presence flag. Received frames are queued through the payload context and handed to a client
 * class that is looked up by name.
 */
package com.solraro.gadgetsandgizmos.lib.network;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Bounded streaming audio frame; PCM data is capped at 9600 bytes of 16-bit samples. */
@EventBusSubscriber(modid = "gadgetsngizmos", bus = EventBusSubscriber.Bus.MOD)
public record StreamingAudioPayload(
	UUID id,
	ResourceLocation dimension,
	UUID scope,
	Vec3 local,
	Vec3 world,
	float volume,
	long sequence,
	Action action,
	byte[] pcm
) implements CustomPacketPayload {
	public static final Type<StreamingAudioPayload> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "streaming_audio")
	);
	/**
	 * Binds the two private methods below, so any change to the field order in one must be made in
	 * the other.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, StreamingAudioPayload> STREAM_CODEC =
		StreamCodec.of(StreamingAudioPayload::encode, StreamingAudioPayload::decode);

	/**
	 * Rules every frame keeps: id, dimension and action are non-null while scope may be null; both
	 * positions are finite; volume is finite and within 0 to 16 inclusive; sequence is not
	 * negative; pcm is non-null, since reading its length would otherwise throw.
	 */
	public StreamingAudioPayload {
		Objects.requireNonNull(id);
		Objects.requireNonNull(dimension);
		Objects.requireNonNull(action);
		if (!finite(local) || !finite(world) || !Float.isFinite(volume) || volume < 0F || volume > 16F)
			throw new IllegalArgumentException("Invalid streaming audio position or gain");
		// The && binds tighter than ||, so a non-DATA action with any bytes is rejected. For
		// example, 4800 bytes (2400 samples) pass for DATA, 9601 fails for being too long and odd,
		// and END with 2 bytes fails.
		if (pcm.length > 9600 || pcm.length % 2 != 0
			|| action != Action.DATA && pcm.length != 0 || sequence < 0)
			throw new IllegalArgumentException("Invalid streaming audio frame");
		// Copies the array so that later writes to the caller's array cannot change an accepted
		// frame.
		pcm = pcm.clone();
	}

	private static boolean finite(Vec3 value) {
		return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
	}

	@Override
	public byte[] pcm() {
		// Returns a fresh copy on every call, so callers cannot alter the frame; the encoder reads
		// the field directly and avoids this copy.
		return pcm.clone();
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		// Registered under protocol version "1" and only for server-to-client play traffic.
		event.registrar("1").playToClient(TYPE, STREAM_CODEC, (payload, context) -> handle(payload, context));
	}

	private static void handle(StreamingAudioPayload payload, IPayloadContext context) {
		// The lambda runs later through enqueueWork rather than on the thread that decoded the
		// packet.
		context.enqueueWork(() -> {
			// The client handler is looked up by name so this class does not link against client code.
			try {
				Class.forName("com.solraro.gadgetsandgizmos.lib.client.sound.StreamingAudioClient")
					.getMethod("handle", StreamingAudioPayload.class).invoke(null, payload);
			} catch (ReflectiveOperationException error) {
				// A missing class or method, or an exception thrown by the handler, surfaces as an
				// unchecked failure inside the queued work.
				throw new IllegalStateException("Cannot deliver streaming audio", error);
			}
		});
	}

	private static void encode(RegistryFriendlyByteBuf buffer, StreamingAudioPayload value) {
		buffer.writeUUID(value.id);
		buffer.writeResourceLocation(value.dimension);
		buffer.writeBoolean(value.scope != null);
		// Without a scope only the false flag is written, so the frame is 16 bytes shorter.
		if (value.scope != null) buffer.writeUUID(value.scope);
		vector(buffer, value.local);
		vector(buffer, value.world);
		buffer.writeFloat(value.volume);
		buffer.writeVarLong(value.sequence);
		buffer.writeEnum(value.action);
		buffer.writeByteArray(value.pcm);
	}

	private static StreamingAudioPayload decode(RegistryFriendlyByteBuf buffer) {
		var id = buffer.readUUID();
		var dimension = buffer.readResourceLocation();
		// Scope is read before the constructor call. Java evaluates the remaining arguments left
		// to right, so local is read before world, then volume, sequence, action and pcm, matching
		// the order encode writes them.
		var scope = buffer.readBoolean() ? buffer.readUUID() : null;
		// readByteArray(9600) refuses a length prefix over 9600 before allocating, and the
		// constructor then rechecks length and parity.
		return new StreamingAudioPayload(id, dimension, scope, vector(buffer), vector(buffer), buffer.readFloat(),
			buffer.readVarLong(), buffer.readEnum(Action.class), buffer.readByteArray(9600));
	}

	/**
	 * Writes 24 bytes: x, y and z as doubles, the layout the reading overload expects.
	 */
	private static void vector(RegistryFriendlyByteBuf buffer, Vec3 value) {
		buffer.writeDouble(value.x);
		buffer.writeDouble(value.y);
		buffer.writeDouble(value.z);
	}

	private static Vec3 vector(RegistryFriendlyByteBuf buffer) {
		return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	/**
	 * Only DATA frames may carry samples; END and STOP are sent with an empty array.
	 */
	public enum Action { DATA, END, STOP }
}
