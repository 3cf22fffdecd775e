/*
 * Lets the client draw views of places whose terrain it has not loaded, by mirroring
 * server-streamed data into private levels. resolve hands back the locally resolved view when the
 * 3x3 chunks around its pose are loaded. Otherwise it keeps one Scene per reference in the static
 * SCENES map and re-sends a stream request at most once per second. update matches each incoming
 * message to its scene and fills that scene's StreamLevel with pose, chunks, light, block changes
 * and entities. A scene is closed when evicted, stale, idle for ten seconds, or when the player's
 * own level unloads.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.mojang.authlib.GameProfile;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalModules;
import com.solraro.gadgetsandgizmos.lib.view.ControlledViewSource;
import com.solraro.gadgetsandgizmos.lib.view.ViewControlState;
import com.solraro.gadgetsandgizmos.lib.view.ViewPose;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;
import com.solraro.gadgetsandgizmos.lib.view.ViewRig;
import com.solraro.gadgetsandgizmos.lib.view.ViewSceneStreams;
import com.solraro.gadgetsandgizmos.lib.view.ViewSource;

import io.netty.buffer.Unpooled;

import java.util.BitSet;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;

/** Client adapter for server-backed remote views. */
public final class StreamedViewClient {

	/**
	 * Minimum gap between two requests for one scene, and the minimum age the least recently
	 * requested scene must reach before resolve may evict it.
	 */
	private static final long RENEW_MILLIS = 1_000L;

	/**
	 * A ready scene with no update for longer than this is stale: resolve replaces it and peek
	 * falls back to the local source.
	 */
	private static final long STREAM_TIMEOUT_MILLIS = 4_000L;

	/**
	 * When SCENES holds this many entries, resolve must evict the least recently requested scene
	 * before it can add a new one.
	 */
	private static final int CACHED_SCENES = 8;

	/**
	 * Plain map with no synchronization, touched by resolve, peek, update, pruneIdle and clear.
	 */
	private static final Map<ViewReference, Scene> SCENES = new LinkedHashMap<>();

	/**
	 * The default ignores terrain data until a handler is installed.
	 */
	private static BiConsumer<ClientLevel, CompoundTag> terrain = (level, data) -> {};

	/** Sets the handler that applies terrain snapshot data to a streaming scene level. */
	public static void terrain(final BiConsumer<ClientLevel, CompoundTag> source) {
		terrain = Objects.requireNonNull(source);
	}

	/**
	 * Called from Scene.close while the level is still referenced, so the handler can release what
	 * it attached to it.
	 */
	private static Consumer<ClientLevel> terrainDisposer = level -> {};

	/** Sets the handler that releases terrain rendering resources owned by a closing streaming scene level. */
	public static void terrainDisposer(final Consumer<ClientLevel> disposer) {
		terrainDisposer = Objects.requireNonNull(disposer);
	}

	private StreamedViewClient() {}

	/** Installs client handlers. Must run on the client distribution only. */
	public static void bootstrap() {
		// Routes every server stream update to update.
		ViewSceneStreams.clientHandler(StreamedViewClient::update);
		if (ModList.get().isLoaded("sable"))
			OptionalModules.invoke("com.solraro.gadgetsandgizmos.lib.client.view.SableStreamedViewClient", "register");
		NeoForge.EVENT_BUS.addListener((final LevelEvent.Unload event) -> {
			if (event.getLevel() == Minecraft.getInstance().level)
				clear();
		});
	}

	/** Closes every scene and forgets client-local subscription state. */
	public static void clear() {
		// Closes before clearing, so every level passes through terrainDisposer.
		SCENES.values().forEach(Scene::close);
		SCENES.clear();
	}

	/** Returns the view source a client can draw immediately, streaming remotes when supported. */
	@Nullable public static ViewSource resolve(final ViewReference ref, final @Nullable Level level) {
		if (ref == null || level == null)
			return null;

		// May be null; it is also the fallback whenever no ready scene can be returned.
		final var local = ref.resolve(level);
		// If the player already has the terrain around the view, no stream is opened at all.
		if (hasLocalTerrain(local, level))
			return local;

		final var connection = Minecraft.getInstance().getConnection();
		if (connection == null || !NetworkRegistry.hasChannel(connection, ViewSceneStreams.Request.TYPE.id()))
			return local;

		final var now = Util.getMillis();
		var scene = SCENES.get(ref);
		if (scene == null) {
			// Example: with eight scenes whose oldest was requested 600 ms ago, 600 < 1000, so the
			// local source is returned and no scene is created. At 1500 ms the old scene is
			// removed and closed.
			if (SCENES.size() >= CACHED_SCENES) {
				final var old = SCENES.values().stream().min(Comparator.comparingLong(value -> value.requested)).orElseThrow();
				if (now - old.requested < RENEW_MILLIS)
					return local;
				// Removing by old.ref finds the entry because scenes are only ever stored under
				// their own reference.
				SCENES.remove(old.ref).close();
			}
			scene = new Scene(ref);
			SCENES.put(ref, scene);
		}
		// Only ready scenes can go stale. A replacement gets a new subscription UUID, so late
		// messages for the old stream fail the check in update.
		if (scene.ready && now - scene.updated > STREAM_TIMEOUT_MILLIS) {
			scene.close();
			scene = new Scene(ref);
			SCENES.put(ref, scene);
		}
		// Stamped on every call, even when no packet is sent, because eviction and pruneIdle
		// depend on it.
		scene.requested = now;
		// The explicit sentinel test is needed: now - Long.MIN_VALUE overflows to a negative
		// number and would never reach RENEW_MILLIS.
		if (scene.sent == Long.MIN_VALUE || now - scene.sent >= RENEW_MILLIS) {
			final var request = new ViewSceneStreams.Request(ref, scene.subscription);
			// Servers that know DistanceRequest also receive the client's configured render
			// distance; others get the bare request.
			if (NetworkRegistry.hasChannel(connection, ViewSceneStreams.DistanceRequest.TYPE.id()))
				PacketDistributor.sendToServer(new ViewSceneStreams.DistanceRequest(request, ViewSceneRenderer.configuredRenderDistance()));
			else
				PacketDistributor.sendToServer(request);
			scene.sent = now;
		}
		// Until the first chunk has been applied, callers keep drawing the local source.
		return scene.ready ? scene : local;
	}

	/** Drops remote scenes that have not been requested anywhere recently. */
	static void pruneIdle() {
		if (SCENES.isEmpty())
			return;
		final var now = Util.getMillis();
		SCENES.entrySet().removeIf(entry -> {
			if (now - entry.getValue().requested <= 10_000L)
				return false;
			entry.getValue().close();
			return true;
		});
	}

	/** Resolves an existing scene without starting or refreshing a stream request. */
	@Nullable public static ViewSource peek(final ViewReference ref, final @Nullable Level level) {
		if (ref == null || level == null)
			return null;
		final var local = ref.resolve(level);
		final var scene = SCENES.get(ref);
		return scene != null && scene.ready && Util.getMillis() - scene.updated <= STREAM_TIMEOUT_MILLIS && !hasLocalTerrain(local, level)
				? scene
				: local;
	}

	/**
	 * Requires all nine chunks in the 3x3 square around the pose at partial tick 1. Example: a
	 * pose at x = -1 lies in chunk -1, so chunks -2 through 0 must be loaded on that axis.
	 */
	private static boolean hasLocalTerrain(final @Nullable ViewSource local, final Level level) {
		if (local == null)
			return false;
		final var centre = new ChunkPos(BlockPos.containing(local.viewPose(1F).position()));
		for (var dx = -1; dx <= 1; dx++)
			for (var dz = -1; dz <= 1; dz++)
				if (!level.getChunkSource().hasChunk(centre.x + dx, centre.z + dz))
					return false;
		return true;
	}

	/**
	 * Scene is private, so callers use this to tell streamed sources from local ones.
	 */
	static boolean isStreamed(final ViewSource source) {
		return source instanceof Scene;
	}

	static int renderDistance(final ViewSource source) {
		// Streamed scenes use the distance the server last reported, which defaults to 2.
		return source instanceof Scene scene ? scene.renderDistance : ViewSceneRenderer.configuredRenderDistance();
	}

	@Nullable public static ClientLevel level(final ViewSource source) {
		// For a Scene this stays null until an update supplies a dimension type found in the
		// registry; for local sources it is the player's level.
		return source instanceof Scene scene ? scene.level : Minecraft.getInstance().level;
	}

	/**
	 * Without a bound renderer, the StreamLevel callbacks below do nothing.
	 */
	static void bind(final ViewSource source, final LevelRenderer renderer) {
		if (source instanceof Scene scene && scene.level != null)
			scene.level.renderer = renderer;
	}

	static void unbind(final @Nullable ClientLevel level, final @Nullable LevelRenderer renderer) {
		// Detaches only if this exact renderer is still bound, so a stale unbind cannot cut off a
		// newer binding.
		if (level instanceof StreamLevel stream && stream.renderer == renderer)
			stream.renderer = null;
	}

	/** Applies one server stream update (pose, chunk, block changes and entities) to its scene. */
	private static void update(final ViewSceneStreams.Update message) {
		final var scene = SCENES.get(message.reference());
		final var mc = Minecraft.getInstance();
		if (scene == null || mc.level == null || mc.getConnection() == null)
			return;
		final var data = message.data();
		// Messages for a replaced or unknown subscription are dropped before any scene state
		// changes.
		if (!data.hasUUID("Stream") || !scene.subscription.equals(data.getUUID("Stream")))
			return;
		scene.updated = Util.getMillis();
		// A missing value falls back to 2, the same default as Scene.
		scene.renderDistance = data.contains("RenderDistance", Tag.TAG_INT)
				? ViewSceneStreams.clampRenderDistance(data.getInt("RenderDistance"))
				: 2;
		// The level is created lazily. If the named dimension type is absent, the whole message is
		// skipped, although updated has already been stamped.
		if (scene.level == null) {
			final var key = ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.parse(data.getString("DimensionType")));
			final var type = mc.getConnection().registryAccess().registryOrThrow(Registries.DIMENSION_TYPE).getHolder(key).orElse(null);
			if (type == null)
				return;
			scene.level = new StreamLevel(mc, scene.ref, type);
		}
		// Runs before the pose is replaced, so the handler still sees the previous pose.
		terrain.accept(scene.level, data);
		scene.pose = new ViewPose(new Vec3(data.getDouble("X"), data.getDouble("Y"), data.getDouble("Z")), new Quaterniond(data.getDouble("QX"), data.getDouble("QY"), data.getDouble("QZ"), data.getDouble("QW")),
				data.getDouble("Fov"));
		scene.controls = ViewControlState.fromTag(data.getCompound("Controls"));
		scene.level.setDayTime(data.getLong("Time"));
		scene.level.updateSkyBrightness();
		// The chunk containing the new pose becomes both the chunk cache centre and the reference
		// point for terrain tracking.
		final var centre = new ChunkPos(BlockPos.containing(scene.pose.position()));
		scene.level.getChunkSource().updateViewCenter(centre.x, centre.z);
		// An empty array means this message carries no chunk.
		if (message.chunk().length > 0) {
			final var buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(message.chunk()), mc.getConnection().registryAccess());
			try {
				final var packet = ClientboundLevelChunkWithLightPacket.STREAM_CODEC.decode(buffer);
				final var chunkData = packet.getChunkData();
				// Vanilla chunk-with-light packet bytes, decoded with the connection's registries.
				final var chunk = scene.level.getChunkSource().replaceWithPacketData(packet.getX(), packet.getZ(), chunkData.getReadBuffer(), chunkData.getHeightmaps(),
						chunkData.getBlockEntitiesTagsConsumer(packet.getX(), packet.getZ()));
				if (chunk != null) {
					final var lights = scene.level.getChunkSource().getLightEngine();
					final var light = packet.getLightData();
					applyLight(scene.level, packet.getX(), packet.getZ(), LightLayer.SKY, light.getSkyYMask(), light.getEmptySkyYMask(), light.getSkyUpdates());
					applyLight(scene.level, packet.getX(), packet.getZ(), LightLayer.BLOCK, light.getBlockYMask(), light.getEmptyBlockYMask(), light.getBlockUpdates());
					// Reports which sections are air-only so the light engine can skip them.
					for (var i = 0; i < chunk.getSections().length; i++)
						lights.updateSectionStatus(SectionPos.of(chunk.getPos(), scene.level.getSectionYFromSectionIndex(i)), chunk.getSections()[i].hasOnlyAir());
					lights.setLightEnabled(chunk.getPos(), true);
					lights.runLightUpdates();
					final var pos = chunk.getPos();
					// Example: with render distance 2 and centre (0,0), chunk (3,-3) is tracked
					// because both offsets are at most 3, but (4,0) is not.
					if (Math.abs(pos.x - centre.x) <= scene.renderDistance + 1 && Math.abs(pos.z - centre.z) <= scene.renderDistance + 1) {
						scene.level.terrainChunks.add(pos.toLong());
						ViewChunkCompat.streamChunkStatus(scene.level, pos, true);
					}
					// Set only after a chunk has been replaced, so pose-only messages never make
					// the scene drawable.
					scene.ready = true;
				}
			} finally {
				// Runs even if decoding throws, so the wrapped buffer is always released.
				buffer.release();
			}
		}
		final var changes = data.getList("Changes", Tag.TAG_COMPOUND);
		for (var i = 0; i < changes.size(); i++) {
			final var entry = changes.getCompound(i);
			final var pos = BlockPos.of(entry.getLong("Pos"));
			// Changes in chunks this level has not received are ignored.
			if (!scene.level.hasChunkAt(pos))
				continue;
			scene.level.setBlock(pos, Block.stateById(entry.getInt("State")), Block.UPDATE_ALL);
			final var entity = scene.level.getBlockEntity(pos);
			if (entity != null && entry.contains("Entity"))
				entity.handleUpdateTag(entry.getCompound("Entity"), scene.level.registryAccess());
			// Only queues a relight; the final runLightUpdates processes it.
			scene.level.getChunkSource().getLightEngine().checkBlock(pos);
		}
		// Removed holds packed chunk positions. The status callback fires only for chunks that
		// were in terrainChunks.
		for (final var removed : data.getLongArray("Removed")) {
			final var pos = new ChunkPos(removed);
			scene.level.getChunkSource().drop(pos);
			if (scene.level.terrainChunks.remove(removed))
				ViewChunkCompat.streamChunkStatus(scene.level, pos, false);
		}
		final var entities = data.getList("Entities", Tag.TAG_COMPOUND);
		for (var i = 0; i < entities.size(); i++) {
			final var entityTag = entities.getCompound(i);
			final var id = entityTag.getInt("Id");
			// Entities are matched by network id; unknown ids are created, and players are built
			// from the sent UUID and name.
			var entity = scene.level.getEntity(id);
			if (entity == null) {
				final var type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(entityTag.getString("Type")));
				if (type == EntityType.PLAYER)
					entity = new RemotePlayer(scene.level, new GameProfile(entityTag.getUUID("UUID"), entityTag.getString("Name")));
				else
					entity = type.create(scene.level);
				if (entity == null)
					continue;
				entity.setId(id);
				entity.setUUID(entityTag.getUUID("UUID"));
				scene.level.addEntity(entity);
			}
			// Recording the old position first lets rendering interpolate from the last position
			// to the new one.
			entity.setOldPosAndRot();
			entity.moveTo(entityTag.getDouble("X"), entityTag.getDouble("Y"), entityTag.getDouble("Z"), entityTag.getFloat("Yaw"), entityTag.getFloat("Pitch"));
			entity.setYHeadRot(entityTag.getFloat("Head"));
			if (entityTag.contains("TrackedData")) {
				// The bytes are an encoded entity-data packet whose values are copied into the
				// entity.
				final var trackedData = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(entityTag.getByteArray("TrackedData")), scene.level.registryAccess());
				try {
					entity.getEntityData().assignValues(ClientboundSetEntityDataPacket.STREAM_CODEC.decode(trackedData).packedItems());
				} finally {
					trackedData.release();
				}
			}
		}
		for (final var id : data.getIntArray("RemovedEntities"))
			scene.level.removeEntity(id, Entity.RemovalReason.DISCARDED);
		// A single pass covers every light check queued by the block changes above.
		scene.level.getChunkSource().getLightEngine().runLightUpdates();
	}

	/** Queues the packet's light sections for one layer and marks the affected sections dirty. */
	private static void applyLight(final StreamLevel level, final int x, final int z, final LightLayer layer, final BitSet filled, final BitSet empty, final List<byte[]> updates) {
		final var lights = level.getChunkSource().getLightEngine();
		final var values = updates.iterator();
		for (var index = 0; index < lights.getLightSectionCount(); index++) {
			if (!filled.get(index) && !empty.get(index))
				continue;
			// Index 0 of the masks is the lowest light section.
			final var y = lights.getMinLightSection() + index;
			lights.queueSectionData(layer, SectionPos.of(x, y, z), filled.get(index) ? new DataLayer(values.next().clone()) : new DataLayer());
			level.setSectionDirtyWithNeighbors(x, y, z);
		}
	}

	/**
	 * Acts as the view source while stream data arrives. The pose is returned as is for any
	 * partial tick, and the control methods ignore input.
	 */
	private static final class Scene implements ControlledViewSource {
		final ViewReference ref;
		/**
		 * Each new scene gets a fresh UUID, which every update must echo back.
		 */
		final UUID subscription = UUID.randomUUID();
		long requested;
		long updated;
		/**
		 * Sentinel for never sent; see the check in resolve.
		 */
		long sent = Long.MIN_VALUE;
		int renderDistance = 2;
		StreamLevel level;
		boolean ready;
		ViewPose pose = new ViewPose(Vec3.ZERO, new Quaterniond(), 70D);
		ViewControlState controls = new ViewControlState(ViewRig.Mode.LOCKED, 70D, false);

		Scene(final ViewReference ref) {
			this.ref = ref;
		}

		/**
		 * Does not remove the scene from SCENES; callers do that.
		 */
		void close() {
			if (level != null) {
				level.renderer = null;
				terrainDisposer.accept(level);
				level = null;
			}
			ready = false;
		}

		@Override public ViewPose viewPose(final float partialTick) { return pose; }
		@Override public boolean isViewAvailable() { return ready; }
		@Override public void controlView(final double pan, final double tilt, final double zoom) {}
		@Override public ViewControlState viewControlState() { return controls; }
		@Override public void applyViewSettings(final ViewControlState controls) {}
	}

	/**
	 * Client level with no renderer until bind. Its overrides forward chunk and block callbacks
	 * only to the bound renderer and drop them otherwise.
	 */
	private static final class StreamLevel extends ClientLevel {
		/**
		 * Packed positions of chunks reported as streamed, so each status change is sent once per
		 * add or remove.
		 */
		final Set<Long> terrainChunks = new HashSet<>();
		@Nullable LevelRenderer renderer;

		StreamLevel(
				final Minecraft mc,
				final ViewReference ref,
				final net.minecraft.core.Holder<DimensionType> type
		) {
			super(mc.getConnection(), new ClientLevel.ClientLevelData(Difficulty.NORMAL, false, false),
					ResourceKey.create(Registries.DIMENSION, ref.dimension()), type, 9, 0, mc::getProfiler,
					mc.levelRenderer, false, 0);
		}

		public void onChunkLoaded(final ChunkPos pos) {
			if (renderer != null)
				renderer.onChunkLoaded(pos);
		}

		public void setSectionDirtyWithNeighbors(final int x, final int y, final int z) {
			if (renderer != null)
				renderer.setSectionDirtyWithNeighbors(x, y, z);
		}

		@Override
		public void sendBlockUpdated(final BlockPos pos, final BlockState before, final BlockState after, final int flags) {
			if (renderer != null)
				renderer.blockChanged(this, pos, before, after, flags);
		}

		@Override
		public void setBlocksDirty(final BlockPos pos, final BlockState before, final BlockState after) {
			if (renderer != null)
				renderer.setBlockDirty(pos, before, after);
		}
	}
}
