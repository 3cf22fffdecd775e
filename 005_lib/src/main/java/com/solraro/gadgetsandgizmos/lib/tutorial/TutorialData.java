/*
 * Keeps guided tutorials and their schematic files on the server, sends them to each player on
 * datapack sync and stores what the client receives. Two reload listeners fill the server maps,
 * Loader with parsed tutorials and SchematicLoader with raw, validated schematic bytes.
 * OnDatapackSyncEvent then sends a history scope, the JSON catalog and the schematic bytes, and
 * the client handlers parse them into their own volatile maps. Every map is replaced whole with an
 * immutable copy and never mutated, so readers see either the old or the new set. When
 * TutorialRuntime.active() is false, most public methods hand the call to TutorialRuntimeBridge by
 * class and method name and leave this class's fields untouched.
 */
package com.solraro.gadgetsandgizmos.lib.tutorial;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;
import com.solraro.gadgetsandgizmos.lib.network.PayloadTransferChannel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder; the server and client sides share the same fields, which are written on
 * different threads and therefore volatile.
 */
public final class TutorialData {
	// The server keeps up to 256 tutorial documents capped at 4 MiB total JSON, plus schematic bytes capped at 64 files,
	// 2 MiB each and 8 MiB total.
	private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "guided_tutorials");
	/**
	 * Sync and SchematicSync go through this channel rather than directly through the registrar,
	 * while HistoryScope and Reset are registered plainly.
	 */
	private static final PayloadTransferChannel CHANNEL = new PayloadTransferChannel(
			ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "guided_tutorial_transfer"));
	private static final ResourceLocation SCHEMATICS_ID = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos",
			"guided_tutorial_schematics");
	public static final String SCHEMATIC_FOLDER = "guided_tutorial_schematics";
	private static final int MAX_SCHEMATICS = 64;
	private static final int MAX_SCHEMATIC_BYTES = 2 * 1024 * 1024;
	private static final int MAX_SCHEMATIC_TOTAL = 8 * 1024 * 1024;
	private static volatile Map<ResourceLocation, GuidedTutorial> server = Map.of();
	private static volatile Map<ResourceLocation, GuidedTutorial> client = Map.of();
	private static volatile Map<ResourceLocation, byte[]> serverSchematics = Map.of();
	private static volatile Map<ResourceLocation, TutorialSchematic> clientSchematics = Map.of();
	/**
	 * Schematics set on the client via setLocalSchematics; they take precedence over server-sent
	 * ones with the same id and survive clearClient.
	 */
	private static volatile Map<ResourceLocation, TutorialSchematic> localSchematics = Map.of();
	/**
	 * Null until a HistoryScope payload arrives, and again after clearClient.
	 */
	private static volatile TutorialHistoryStore.Scope clientHistoryScope;
	private static final ResourceLocation RESET_ID = ResourceLocation.fromNamespaceAndPath("gadgetsngizmos",
			"guided_tutorial_reset");
	/**
	 * Default reset handler sends a Reset packet, turning a null tutorial into an empty Optional,
	 * and reports the keys of whatever server map is current at call time.
	 */
	private static volatile HistoryReset historyReset = new HistoryReset() {
		@Override
		public void reset(ServerPlayer player, ResourceLocation tutorial) {
			PacketDistributor.sendToPlayer(player, new Reset(Optional.ofNullable(tutorial)));
		}

		@Override
		public Collection<ResourceLocation> tutorials() {
			return server.keySet();
		}
	};
	/**
	 * No-op until onClientReset installs a handler; receives null when the Reset packet carried no
	 * id.
	 */
	private static volatile Consumer<ResourceLocation> clientReset = ignored -> {
	};

	private TutorialData() {
	}

	@SuppressWarnings("unchecked")
	public static Map<ResourceLocation, GuidedTutorial> clientTutorials() {
		return TutorialRuntime.active() ? client : (Map<ResourceLocation, GuidedTutorial>) TutorialRuntimeBridge.local(TutorialRuntimeBridge.call("tutorial.TutorialData", "clientTutorials"));
	}

	@SuppressWarnings("unchecked")
	public static Map<ResourceLocation, TutorialSchematic> clientSchematics() {
		if (!TutorialRuntime.active())
			return (Map<ResourceLocation, TutorialSchematic>) TutorialRuntimeBridge.local(TutorialRuntimeBridge.call("tutorial.TutorialData", "clientSchematics"));
		// Without local entries the server map is returned as is, avoiding a copy on every call.
		if (localSchematics.isEmpty())
			return clientSchematics;
		// putAll runs after the server entries are copied, so a local schematic with the same id
		// replaces the server one, matching clientSchematic.
		var merged = new java.util.LinkedHashMap<ResourceLocation, TutorialSchematic>(clientSchematics);
		merged.putAll(localSchematics);
		return merged;
	}

	public static TutorialSchematic clientSchematic(ResourceLocation id) {
		if (!TutorialRuntime.active())
			return (TutorialSchematic) TutorialRuntimeBridge.local(TutorialRuntimeBridge.call("tutorial.TutorialData", "clientSchematic", id));
		if (id == null)
			return null;
		// Same precedence as clientSchematics: local first, then server-sent; unknown ids give
		// null.
		var local = localSchematics.get(id);
		return local != null ? local : clientSchematics.get(id);
	}

	public static void setLocalSchematics(Map<ResourceLocation, TutorialSchematic> schematics) {
		if (!TutorialRuntime.active()) {
			TutorialRuntimeBridge.call("tutorial.TutorialData", "setLocalSchematics", schematics);
			return;
		}
		// Map.copyOf detaches the stored map from the caller's map and rejects null keys or
		// values.
		localSchematics = Map.copyOf(schematics);
	}

	@SuppressWarnings("unchecked")
	public static Map<ResourceLocation, TutorialSchematic> localSchematics() {
		return TutorialRuntime.active() ? localSchematics : (Map<ResourceLocation, TutorialSchematic>) TutorialRuntimeBridge.local(TutorialRuntimeBridge.call("tutorial.TutorialData", "localSchematics"));
	}

	public static TutorialHistoryStore.Scope clientHistoryScope() {
		return TutorialRuntime.active() ? clientHistoryScope : (TutorialHistoryStore.Scope) TutorialRuntimeBridge.local(TutorialRuntimeBridge.callOptional("tutorial.TutorialData", "clientHistoryScope"));
	}

	/**
	 * Runs without the runtime check and leaves localSchematics in place, clearing only what the
	 * server sent.
	 */
	public static void clearClient() {
		client = Map.of();
		clientSchematics = Map.of();
		clientHistoryScope = null;
	}

	public static void resetHistory(ServerPlayer player, @Nullable ResourceLocation tutorial) {
		if (!TutorialRuntime.active()) {
			TutorialRuntimeBridge.call("tutorial.TutorialData", "resetHistory", player, tutorial);
			return;
		}
		historyReset.reset(player, tutorial);
	}

	@SuppressWarnings("unchecked")
	public static Collection<ResourceLocation> serverTutorialIds() {
		return TutorialRuntime.active() ? historyReset.tutorials() : (Collection<ResourceLocation>) TutorialRuntimeBridge.call("tutorial.TutorialData", "serverTutorialIds");
	}

	public static void setHistoryReset(HistoryReset next) {
		// A handler whose class lives under the guidedtutorials runtime root is silently ignored
		// while that runtime is inactive; a null handler skips this check and fails in
		// requireNonNull.
		if (next != null && next.getClass().getName().startsWith(TutorialRuntime.root("guidedtutorials"))
				&& !TutorialRuntime.active("guidedtutorials"))
			return;
		historyReset = Objects.requireNonNull(next);
	}

	public static void onClientReset(Consumer<ResourceLocation> handler) {
		clientReset = Objects.requireNonNull(handler);
	}

	/**
	 * Payload handlers are always registered so the network channel set is the same either way;
	 * the reload and sync listeners below are added only when the runtime is active.
	 */
	public static void register(IEventBus bus) {
		TutorialRuntimeBridge.linkHistory();
		bus.addListener((RegisterPayloadHandlersEvent evt) -> {
			var registrar = evt.registrar("guided_tutorials_1");
			CHANNEL.register(registrar);
			// Registered as optional so clients without this payload can still connect; the sync
			// listener checks hasChannel before sending it.
			registrar.optional().playToClient(HistoryScope.TYPE, HistoryScope.CODEC, (payload, ctx) -> ctx
					.enqueueWork(() -> receiveHistoryScope(payload.scope())));
			CHANNEL.playToClient(registrar, Sync.TYPE, Sync.CODEC,
					(payload, ctx) -> ctx.enqueueWork(() -> receiveJsonCatalog(payload.tutorials())));
			registrar.playToClient(Reset.TYPE, Reset.CODEC, (payload, ctx) -> ctx
					.enqueueWork(() -> receiveReset(payload.tutorial().orElse(null))));
			CHANNEL.playToClient(registrar, SchematicSync.TYPE, SchematicSync.CODEC,
					(payload, ctx) -> ctx.enqueueWork(() -> receiveSchematicBytes(payload.schematics())));
		});
		if (!TutorialRuntime.active())
			return;
		NeoForge.EVENT_BUS.addListener((AddReloadListenerEvent evt) -> {
			evt.addListener(new Loader());
			evt.addListener(new SchematicLoader());
		});
		// Runs for each player affected by a datapack sync; the scope goes out first, then the
		// JSON catalog and the schematic bytes, each taken from the current server maps.
		NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent evt) -> evt.getRelevantPlayers().forEach(player -> {
			if (player.connection.hasChannel(HistoryScope.TYPE)) {
				var scope = new TutorialHistoryStore.Scope(
						TutorialWorldIdentity.get(player.server, "gadgetsngizmos"), player.getUUID());
				PacketDistributor.sendToPlayer(player, new HistoryScope(scope));
			}
			// Tutorials are sent as JSON strings produced by jsonCatalog and parsed back on the
			// client in receiveJsonCatalog.
			CHANNEL.sendToPlayer(player, new Sync(jsonCatalog(server)));
			CHANNEL.sendToPlayer(player, new SchematicSync(serverSchematics));
		}));
	}

	public static void receiveHistoryScope(TutorialHistoryStore.Scope scope) {
		if (!TutorialRuntime.active()) {
			TutorialRuntimeBridge.callOptional("tutorial.TutorialData", "receiveHistoryScope", scope);
			return;
		}
		clientHistoryScope = scope;
	}

	public static Map<ResourceLocation, String> jsonCatalog(Map<ResourceLocation, ?> tutorials) {
		return TutorialRuntimeWire.jsonCatalog(tutorials);
	}

	public static void receiveJsonCatalog(Map<ResourceLocation, String> tutorials) {
		if (!TutorialRuntime.active()) {
			TutorialRuntimeBridge.call("tutorial.TutorialData", "receiveJsonCatalog", tutorials);
			return;
		}
		// Both limits are checked before any parsing; the byte total is the UTF-8 length of all
		// JSON strings, for example 300 tutorials fail on count alone.
		if (tutorials.size() > 256 || tutorials.values().stream()
				.mapToLong(json -> json.getBytes(StandardCharsets.UTF_8).length).sum() > 4L * 1024 * 1024)
			throw new IllegalArgumentException("Tutorial catalog exceeds its limits");
		var parsed = new java.util.LinkedHashMap<ResourceLocation, GuidedTutorial>();
		// A fromJson failure escapes forEach before client is reassigned, so one bad entry rejects
		// the whole catalog and the previous one stays.
		tutorials.forEach((id, json) -> parsed.put(id, GuidedTutorial.fromJson(json)));
		client = Map.copyOf(parsed);
	}

	public static void receiveSchematicBytes(Map<ResourceLocation, byte[]> schematics) {
		if (!TutorialRuntime.active()) {
			TutorialRuntimeBridge.call("tutorial.TutorialData", "receiveSchematicBytes", schematics);
			return;
		}
		// Entries that fail to parse are dropped inside parseSchematics, so the client map can be
		// smaller than what was sent.
		clientSchematics = parseSchematics(schematics);
	}

	public static void receiveReset(ResourceLocation tutorial) {
		if (!TutorialRuntime.active()) {
			TutorialRuntimeBridge.call("tutorial.TutorialData", "receiveReset", tutorial);
			return;
		}
		clientReset.accept(tutorial);
	}

	/**
	 * Rejects anything over 2 MiB before decoding; inputs shorter than two bytes always take the
	 * uncompressed path.
	 */
	public static CompoundTag readSchematic(byte[] bytes) throws IOException {
		if (bytes.length > MAX_SCHEMATIC_BYTES)
			throw new IOException("Schematic exceeds 2 MiB");
		// The accounter caps decoded NBT at 64 MiB, limiting how far a small compressed file can
		// expand.
		var budget = NbtAccounter.create(64L * 1024 * 1024);
		var in = new ByteArrayInputStream(bytes);
		// Gzip magic bytes mark a compressed NBT stream
		return bytes.length >= 2 && (bytes[0] & 0xFF) == 31 && (bytes[1] & 0xFF) == 139
				? NbtIo.readCompressed(in, budget)
				: NbtIo.read(new DataInputStream(in), budget);
	}

	public static boolean schematicFile(String name) {
		var lower = name.toLowerCase(Locale.ROOT);
		// Case-insensitive, so "House.NBT" and "tower.excraft" both match.
		return lower.endsWith(".nbt") || lower.endsWith(".excraft");
	}

	/**
	 * Unlike receiveJsonCatalog, each schematic is handled on its own: a bad one is logged and
	 * skipped while the rest are kept.
	 */
	private static Map<ResourceLocation, TutorialSchematic> parseSchematics(Map<ResourceLocation, byte[]> raw) {
		var parsed = new java.util.LinkedHashMap<ResourceLocation, TutorialSchematic>();
		raw.forEach((id, bytes) -> {
			try {
				parsed.put(id, TutorialSchematic.fromTag(id, readSchematic(bytes)));
			} catch (IOException | RuntimeException err) {
				LogUtils.getLogger().error("Invalid guided tutorial schematic {}", id, err);
			}
		});
		return Map.copyOf(parsed);
	}

	/**
	 * Lets another component take over history resets and the list of tutorial ids reported by
	 * serverTutorialIds.
	 */
	public interface HistoryReset {
		void reset(ServerPlayer player, @Nullable ResourceLocation tutorial);

		Collection<ResourceLocation> tutorials();
	}

	/**
	 * Reads JSON from the guided_tutorials data folder and validates each entry by parsing it.
	 */
	private static final class Loader extends SimpleJsonResourceReloadListener {
		private Loader() {
			super(new Gson(), "guided_tutorials");
		}

		@Override
		protected void apply(Map<ResourceLocation, JsonElement> data, ResourceManager resources,
				ProfilerFiller profiler) {
			var loaded = new java.util.LinkedHashMap<ResourceLocation, GuidedTutorial>();
			// One-element array so the lambda can update the running byte total.
			int[] bytes = { 0 };
			data.forEach((id, json) -> {
				try {
					if (loaded.size() >= 256)
						throw new IllegalArgumentException("Tutorial catalog exceeds 256 entries");
					var tutorial = GuidedTutorial.fromJson(json.toString());
					// The size budget is measured on the re-serialized JSON, the same form
					// jsonCatalog sends, not on the file as stored.
					var source = tutorial.toJson();
					int size = source.getBytes(StandardCharsets.UTF_8).length;
					// With two 3 MiB tutorials the first passes (0 + 3 ≤ 4) and the second fails
					// (3 + 3 > 4); it is logged and skipped, and later smaller entries can still
					// fit.
					if (bytes[0] + size > 4 * 1024 * 1024)
						throw new IllegalArgumentException("Tutorial catalog exceeds 4 MiB");
					loaded.put(id, tutorial);
					bytes[0] += size;
				} catch (RuntimeException err) {
					LogUtils.getLogger().error("Invalid guided tutorial {}", id, err);
				}
			});
			// Replaces the whole server catalog; players get it on the next datapack sync.
			server = Map.copyOf(loaded);
		}
	}

	/**
	 * prepare reads and validates the files, and apply only publishes the result.
	 */
	private static final class SchematicLoader
			extends SimplePreparableReloadListener<Map<ResourceLocation, byte[]>> {
		@Override
		protected Map<ResourceLocation, byte[]> prepare(ResourceManager resources, ProfilerFiller profiler) {
			var loaded = new java.util.LinkedHashMap<ResourceLocation, byte[]>();
			int total = 0;
			for (var entry : resources.listResources(SCHEMATIC_FOLDER,
					path -> schematicFile(path.getPath())).entrySet()) {
				var file = entry.getKey();
				// Strips the folder prefix and the extension, e.g.
				// "guided_tutorial_schematics/house/small.nbt" becomes "house/small" (26 folder
				// characters plus the slash are cut).
				var id = file.withPath(file.getPath().substring(SCHEMATIC_FOLDER.length() + 1,
						file.getPath().lastIndexOf('.')));
				try (var in = entry.getValue().open()) {
					// One byte over the limit so oversized files are rejected by readSchematic
					var bytes = in.readNBytes(MAX_SCHEMATIC_BYTES + 1);
					// The count check runs before the size and parse checks, so a 65th file is
					// rejected even when it is valid.
					if (loaded.size() >= MAX_SCHEMATICS)
						throw new IOException("Schematic catalog exceeds 64 entries");
					// Only files that pass every check add to the total; rejected files consume no
					// budget.
					if (total + bytes.length > MAX_SCHEMATIC_TOTAL)
						throw new IOException("Schematic catalog exceeds 8 MiB");
					// The parsed result is discarded; parsing only confirms the bytes are usable
					// before the raw bytes are kept for sending.
					TutorialSchematic.fromTag(id, readSchematic(bytes));
					loaded.put(id, bytes);
					total += bytes.length;
				} catch (IOException | RuntimeException err) {
					LogUtils.getLogger().error("Invalid guided tutorial schematic {}", id, err);
				}
			}
			// Files with a schematic extension in the tutorial JSON folder are only warned about,
			// never loaded.
			for (var misplaced : resources.listResources("guided_tutorials", path -> schematicFile(path.getPath()))
					.keySet()) {
				LogUtils.getLogger().warn(
						"Guided tutorial schematic {} is inside guided_tutorials and is ignored; move it to data/{}/{}/",
						misplaced, misplaced.getNamespace(), SCHEMATIC_FOLDER);
			}
			return loaded;
		}

		@Override
		protected void apply(Map<ResourceLocation, byte[]> loaded, ResourceManager resources, ProfilerFiller profiler) {
			serverSchematics = Map.copyOf(loaded);
		}
	}

	/**
	 * Carries tutorial id to JSON text; the decoder caps the count at 256 to match the server-side
	 * limit.
	 */
	private record Sync(Map<ResourceLocation, String> tutorials) implements CustomPacketPayload {
		private static final Type<Sync> TYPE = new Type<>(ID);
		private static final StreamCodec<RegistryFriendlyByteBuf, Sync> CODEC = StreamCodec.of((buf, payload) -> {
			buf.writeVarInt(payload.tutorials.size());
			payload.tutorials.forEach((id, data) -> {
				buf.writeResourceLocation(id);
				// Each tutorial's JSON has to fit this 256 * 1024 limit, and the same value is
				// used on read.
				buf.writeUtf(data, 256 * 1024);
			});
		}, buf -> {
			int count = buf.readVarInt();
			if (count < 0 || count > 256)
				throw new IllegalArgumentException("Invalid tutorial count");
			var loaded = new java.util.LinkedHashMap<ResourceLocation, String>();
			for (int idx = 0; idx < count; idx++)
				loaded.put(buf.readResourceLocation(), buf.readUtf(256 * 1024));
			return new Sync(Map.copyOf(loaded));
		});

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	private record HistoryScope(TutorialHistoryStore.Scope scope) implements CustomPacketPayload {
		private static final Type<HistoryScope> TYPE = new Type<>(
				ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "guided_tutorial_history_scope"));
		/**
		 * UUIDs are written world then player; the decoder relies on left-to-right argument
		 * evaluation to read them back in that order.
		 */
		private static final StreamCodec<RegistryFriendlyByteBuf, HistoryScope> CODEC = StreamCodec.of((buf, payload) -> {
			buf.writeUUID(payload.scope.world());
			buf.writeUUID(payload.scope.player());
		}, buf -> new HistoryScope(new TutorialHistoryStore.Scope(buf.readUUID(), buf.readUUID())));

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * An empty Optional is passed on to the client handler as null.
	 */
	private record Reset(Optional<ResourceLocation> tutorial) implements CustomPacketPayload {
		private static final Type<Reset> TYPE = new Type<>(RESET_ID);
		private static final StreamCodec<RegistryFriendlyByteBuf, Reset> CODEC = StreamCodec.of((buf, payload) -> {
			buf.writeOptional(payload.tutorial, (out, id) -> out.writeResourceLocation(id));
		}, buf -> new Reset(buf.readOptional(in -> in.readResourceLocation())));

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * Carries raw schematic bytes; the client decodes them itself in parseSchematics.
	 */
	private record SchematicSync(Map<ResourceLocation, byte[]> schematics) implements CustomPacketPayload {
		private static final Type<SchematicSync> TYPE = new Type<>(SCHEMATICS_ID);
		private static final StreamCodec<RegistryFriendlyByteBuf, SchematicSync> CODEC = StreamCodec.of((buf, payload) -> {
			buf.writeVarInt(payload.schematics.size());
			payload.schematics.forEach((id, bytes) -> {
				buf.writeResourceLocation(id);
				buf.writeByteArray(bytes);
			});
		}, buf -> {
			int count = buf.readVarInt();
			// Decoding caps the count at 64 and each array at 2 MiB, the same limits
			// SchematicLoader enforces when loading.
			if (count < 0 || count > MAX_SCHEMATICS)
				throw new IllegalArgumentException("Invalid schematic count");
			var loaded = new java.util.LinkedHashMap<ResourceLocation, byte[]>();
			for (int index = 0; index < count; index++)
				loaded.put(buf.readResourceLocation(), buf.readByteArray(MAX_SCHEMATIC_BYTES));
			return new SchematicSync(Map.copyOf(loaded));
		});

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}
}
