/*
 * Streams live views of remote places to players. Clients send a Request or DistanceRequest naming
 * a ViewReference and a subscription UUID. The server checks each request against short-lived
 * per-player grants or the registered Access checks, then keeps one Subscription per player and
 * reference in READERS. Block, block-entity, entity-data and chunk load or unload hooks mark
 * per-subscription dirty or pending state. Each server tick picks the due subscriptions and sends
 * each an Update carrying the view pose, at most one encoded chunk across all streams, and block,
 * entity and removed-chunk deltas; registerPackets must run before any of this happens.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.access.WorldAccessPolicy;
import com.solraro.gadgetsandgizmos.lib.control.DimensionalControlAccess;
import com.solraro.gadgetsandgizmos.lib.network.PayloadTransferChannel;
import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * Streams live view scenes to subscribed players.
 */
public final class ViewSceneStreams {
    /**
     * The default source returns an empty map, so a stream covers only the square of chunks around
     * its pose until terrain(...) installs a real source.
     */
    private static Terrain terrain = (l, p, e) -> Map.of();

    /**
     * Replaces the single global source used by every Subscription.send; the last call wins and
     * null is rejected.
     */
    public static void terrain(Terrain source) {
        terrain = Objects.requireNonNull(source);
    }
    /**
     * Render distance used by plain Requests, by the public request overload and as a new
     * Subscription's starting value.
     */
    public static final int RADIUS = 2;
    /**
     * Starting terrainRadius of a Subscription, and the fixed rank given to Terrain-supplied
     * chunks in nearestPendingChunk.
     */
    public static final int TERRAIN_RADIUS = 3;
    public static final int MIN_RENDER_DISTANCE = 2;
    public static final int MAX_RENDER_DISTANCE = 8;

    /**
     * Keeps client-supplied distances in range, for example 0 becomes 2, 5 stays 5 and 12 becomes
     * 8.
     */
    public static int clampRenderDistance(int chunks) {
        return Math.clamp(chunks, MIN_RENDER_DISTANCE, MAX_RENDER_DISTANCE);
    }

    private ViewSceneStreams() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", path);
    }
    /**
     * Held weakly, so a registered Access drops out once nothing else references it; allowed locks
     * this set and iterates a copy.
     */
    private static final Set<Access> ACCESS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Player UUID to that player's subscriptions keyed by reference, in insertion order and capped
     * at four per player by request.
     */
    private static final Map<UUID, Map<ViewReference, Subscription>> READERS = new HashMap<>();
    /**
     * Keyed weakly by the ServerPlayer object; each inner map keeps scopes in insertion order so
     * the oldest is evicted first.
     */
    private static final Map<ServerPlayer, Map<UUID, Grant>> GRANTS = new WeakHashMap<>();
    /**
     * Grant age limit in server ticks: a grant made at tick 100 is pruned once the tick count
     * passes 160.
     */
    private static final int GRANT_LIFETIME = 60;
    private static final PayloadTransferChannel TRANSPORT = new PayloadTransferChannel(id("view_scene_transfer"));
    /**
     * No-op until clientHandler installs a handler; the Update listener reads this field on each
     * delivery, so the handler can be set after registration.
     */
    private static Consumer<Update> client = update -> {};
    /**
     * Lets the hooks return at once when nobody is subscribed; request sets it, tick recomputes it
     * and server stop clears it.
     */
    private static volatile boolean watching;

    public static void register(Access access) {
        ACCESS.add(access);
    }

    /**
     * A grant without live access passes only on reference membership and the local policy check,
     * and never across dimensions.
     */
    public static void authorize(ServerPlayer player, UUID scope, Collection<ViewReference> references) {
        authorize(player, scope, references, null);
    }

    public static void authorize(ServerPlayer player, UUID scope, Collection<ViewReference> references,
                                 @Nullable Access liveAccess) {
        // Prunes expired grants, drops any grant with the same scope, then stores a fresh one.
        // Because the scope is removed and re-put, re-authorizing moves it to the newest position.
        // With scopes A, B, C and D held, authorizing E evicts A.
        Map<UUID, Grant> grants = GRANTS.computeIfAbsent(player, ignored -> new LinkedHashMap<>());
        int tick = player.server.getTickCount();
        grants.values().removeIf(grant -> tick - grant.tick() > GRANT_LIFETIME);
        grants.remove(scope);
        // An empty reference collection revokes the scope without adding a grant.
        if (references.isEmpty()) return;
        if (grants.size() >= 4) {
            grants.remove(grants.keySet().iterator().next());
        }
        // The references are snapshotted, so later changes to the caller's collection don't alter
        // the grant.
        grants.put(scope, new Grant(tick, Set.copyOf(references), liveAccess));
    }

    public static void clientHandler(Consumer<Update> handler) {
        client = Objects.requireNonNull(handler);
    }

    /// Registers the stream payloads and the server event listeners.
    public static void registerPackets(PayloadRegistrar registrar) {
        TRANSPORT.register(registrar);
        // Handled on the main thread through enqueueWork, always with the default RADIUS.
        registrar.playToServer(Request.TYPE, Request.CODEC, (request, ctx) -> ctx.enqueueWork(() -> {
            Player viewer = ctx.player();
            if (viewer instanceof ServerPlayer player) request(player, request.reference, request.subscription, RADIUS);
        }));
        // Registered as optional so peers lacking this payload still connect; the requested
        // distance is clamped in request.
        registrar.optional().playToServer(DistanceRequest.TYPE, DistanceRequest.CODEC, (request, ctx) -> ctx.enqueueWork(() -> {
            Player viewer = ctx.player();
            if (viewer instanceof ServerPlayer player) {
                request(player, request.feed.reference, request.feed.subscription, request.renderDistance);
            }
        }));
        // Updates go through TRANSPORT and reach the client handler on the client work queue.
        TRANSPORT.playToClient(registrar, Update.TYPE, Update.CODEC, (update, ctx) -> ctx.enqueueWork(() -> client.accept(update)));
        NeoForge.EVENT_BUS.addListener(ViewSceneStreams::tick);
        NeoForge.EVENT_BUS.addListener(ViewSceneStreams::chunkLoaded);
        NeoForge.EVENT_BUS.addListener(ViewSceneStreams::chunkUnloaded);
        // Server stop drops all subscriptions and grants, so nothing carries over to a later
        // server.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent ignored) -> {
            READERS.clear();
            GRANTS.clear();
            watching = false;
        });
    }

    /**
     * A matching grant is tried first, then every registered Access. With renew set, a grant that
     * has live access gets its tick refreshed, so it stays valid while the client keeps
     * requesting; grants without live access still expire after GRANT_LIFETIME.
     */
    private static boolean allowed(ServerPlayer player, ViewReference ref, ServerLevel destination, boolean renew) {
        boolean acrossDimensions = !ref.isInDimension(player.level());
        Map<UUID, Grant> grants = GRANTS.get(player);
        if (grants != null) {
            int tick = player.server.getTickCount();
            grants.values().removeIf(g -> tick - g.tick() > GRANT_LIFETIME);
            for (var entry : grants.entrySet()) {
                var grant = entry.getValue();
                Access access = grant.liveAccess();
                // A grant is skipped unless it lists the reference, has live access granting
                // dimensional access when the reference is in another dimension, passes that
                // access's stream check, and passes WorldAccessPolicy for the destination.
                if (!grant.sources().contains(ref)
                        || acrossDimensions && (access == null || !access.hasDimensionalViewAccess(player, ref))
                        || access != null && !access.canStreamView(player, ref)
                        || !WorldAccessPolicy.canAccessLocal(player, destination, ref.subLevelId(), ref.blockPos())) continue;
                if (renew && access != null) entry.setValue(new Grant(tick, grant.sources(), access));
                return true;
            }
        }
        // Fallback: any one registered Access accepting the player is enough, but a
        // cross-dimension view also needs hasDimensionalViewAccess, which defaults to false. This
        // path does no WorldAccessPolicy check.
        synchronized (ACCESS) {
            for (Access access : Set.copyOf(ACCESS)) {
                if (acrossDimensions && !access.hasDimensionalViewAccess(player, ref)
                        || !access.canStreamView(player, ref)) continue;
                return true;
            }
        }
        return false;
    }

    public static void request(ServerPlayer player, ViewReference ref) {
        request(player, ref, UUID.randomUUID(), RADIUS);
    }

    /**
     * Creates or refreshes a subscription; any failed check returns silently without telling the
     * client.
     */
    private static void request(ServerPlayer player, ViewReference ref, UUID subscription, int renderDistance) {
        if (ref == null) return;
        Level level = DimensionalControlAccess.loadedDimension(player.level(), ref.dimension().toString());
        // The target dimension must be a loaded server level, the player must pass allowed
        // (renewing live grants), and the reference must resolve to a source right now.
        if (!(level instanceof ServerLevel destination) || !allowed(player, ref, destination, true) || ref.resolve(destination) == null) return;
        Map<ViewReference, Subscription> readers = READERS.computeIfAbsent(player.getUUID(), ignored -> new LinkedHashMap<>());
        // A fifth distinct reference is refused, while re-requests for an existing one still go
        // through.
        if (readers.size() >= 4 && !readers.containsKey(ref)) return;
        var current = readers.get(ref);
        // A different subscription UUID or a change of the player's dimension builds a fresh
        // Subscription, which empties known chunks and entity caches so the client gets everything
        // again.
        if (current == null || !current.subscription.equals(subscription) || current.viewerLevel != player.serverLevel()) readers.put(ref, current = new Subscription(player, ref, destination, subscription));
        current.renderDistance = clampRenderDistance(renderDistance);
        // tick drops a subscription not renewed within 80 ticks, so clients must keep re-sending
        // requests.
        current.renewed = player.server.getTickCount();
        watching = true;
    }

    /**
     * Only subscriptions in that level that already sent the containing chunk record the block;
     * unsent chunks will carry the change when sent whole.
     */
    public static void changed(Level level, BlockPos pos) {
        if (!watching || !(level instanceof ServerLevel destination)) return;
        // Off-thread calls are re-posted to the server thread with an immutable copy, because a
        // mutable position could change before the task runs.
        if (!destination.getServer().isSameThread()) {
            BlockPos position = pos.immutable();
            destination.getServer().execute(() -> changed(destination, position));
            return;
        }
        // Chunk coordinates come from an arithmetic shift: x = 17 gives chunk 1 and x = -1 gives
        // chunk -1.
        long chunk = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        for (var readers : READERS.values()) for (var reader : readers.values()) {
            if (reader.level != destination || !reader.known.contains(chunk)) continue;
            // Past 4096 dirty blocks the chunk is dropped from known and queued for a full resend.
            // Its leftover dirty entries are then skipped in send because the chunk is no longer
            // known.
            if (reader.dirty.size() < 4096) reader.dirty.add(pos.asLong());
            else { reader.known.remove(chunk); reader.pending.add(chunk); }
        }
    }

    public static void changed(BlockEntity entity) {
        if (watching && entity != null) changed(entity.getLevel(), entity.getBlockPos());
    }

    /**
     * Calls off the server thread are ignored, not re-posted. Only entities the subscription
     * already sent are tracked, and a later change to the same data id overwrites the earlier
     * value.
     */
    public static <T> void entityDataChanged(Entity entity, EntityDataAccessor<T> key) {
        if (!watching || !(entity.level() instanceof ServerLevel level) || !level.getServer().isSameThread()) return;
        for (var readers : READERS.values()) for (var reader : readers.values()) {
            if (reader.level != level || !reader.entities.containsKey(entity.getId())) continue;
            reader.dirtyEntities.computeIfAbsent(entity.getId(), ignored -> new LinkedHashMap<>())
                    .put(key.id(), SynchedEntityData.DataValue.create(key, entity.getEntityData().get(key)));
        }
    }

    /**
     * Queues a newly loaded chunk for every subscription whose square contains it. Chunks
     * reachable only through Terrain are not queued here.
     */
    private static void chunkLoaded(ChunkEvent.Load event) {
        if (!watching || !(event.getLevel() instanceof ServerLevel level)) return;
        ChunkPos pos = event.getChunk().getPos();
        // Handle the load on the server thread.
        level.getServer().execute(() -> {
            for (var readers : READERS.values()) for (var reader : readers.values()) {
                if (reader.level != level || !reader.inRange(pos)) continue;
                reader.pending.add(pos.toLong());
            }
        });
    }

    /**
     * Drops the chunk from the queue. If the client already had it, it goes into removed so the
     * next update tells the client to discard it.
     */
    private static void chunkUnloaded(ChunkEvent.Unload event) {
        if (!watching || !(event.getLevel() instanceof ServerLevel level)) return;
        long pos = event.getChunk().getPos().toLong();
        // Handle the unload on the server thread.
        level.getServer().execute(() -> {
            for (var readers : READERS.values()) for (var reader : readers.values()) {
                if (reader.level != level) continue;
                reader.pending.remove(pos);
                if (reader.known.remove(pos)) reader.removed.add(pos);
            }
        });
    }

    /**
     * Phase one prunes subscriptions and collects those due. Phase two sends to them in order
     * until the time budget runs out.
     */
    private static void tick(ServerTickEvent.Post event) {
        if (!watching) return;
        int now = event.getServer().getTickCount();
        List<Subscription> due = new ArrayList<>();
        for (var players = READERS.entrySet().iterator(); players.hasNext(); ) {
            var entry = players.next();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            // An offline player loses all subscriptions at once.
            if (player == null) { players.remove(); continue; }
            for (var readers = entry.getValue().values().iterator(); readers.hasNext(); ) {
                Subscription reader = readers.next();
                // Subscriptions belonging to a different server instance are left untouched.
                if (reader.level.getServer() != event.getServer()) continue;
                // Drops a subscription on a dimension change, no renewal for over 80 ticks, or
                // disconnect. Permission is rechecked once per second, on the tick where now % 20
                // equals the reference hash mod 20; a hash of 45 is checked at ticks 5, 25, 45 and
                // so on. renew is false, so these checks never extend grants.
                if (reader.viewerLevel != player.serverLevel() || now - reader.renewed > 80 || player.hasDisconnected()
                        || now % 20 == Math.floorMod(reader.ref.hashCode(), 20) &&
                        !allowed(player, reader.ref, reader.level, false)) { readers.remove(); continue; }
                // Each subscription is attempted at most every second tick.
                if ((long) now - reader.lastAttempt < 2L) continue;
                due.add(reader);
            }
            // A player with no subscriptions left is removed from READERS.
            if (entry.getValue().isEmpty()) players.remove();
        }
        // Spend at most one millisecond per tick sending streams.
        long deadline = System.nanoTime() + 1_000_000L;
        // Least recently attempted first, then least recently given a chunk, so streams skipped by
        // the budget get priority next tick.
        due.sort(Comparator.<Subscription>comparingInt(reader -> reader.lastAttempt)
                .thenComparingInt(reader -> reader.lastChunkAttempt));
        // One batch is shared across the loop, so only the first stream with a pending chunk
        // encodes one this tick.
        StreamBatch batch = new StreamBatch();
        for (Subscription reader : due) {
            // The deadline only stops new sends from starting; a send already running finishes.
            if (System.nanoTime() >= deadline) break;
            // Marked attempted even when the source fails to resolve or send returns early.
            reader.lastAttempt = now;
            ViewSource source = reader.ref.resolve(reader.level);
            if (source != null) reader.send(source, now, batch);
        }
        // Once READERS is empty, the hooks go idle until the next request.
        watching = !READERS.isEmpty();
    }

    /**
     * Implementations are consulted by allowed; without an override of the default, they only
     * permit views in the player's own dimension.
     */
    public interface Access {
        boolean canStreamView(ServerPlayer player, ViewReference ref);
        default boolean hasDimensionalViewAccess(ServerPlayer player, ViewReference ref) { return false; }
    }

    /**
     * Supplies extra chunks to include in a stream around a pose.
     */
    public interface Terrain {
        /**
         * Returns chunks keyed by packed ChunkPos to stream beyond the square. The tag may be
         * written into; it already holds RenderDistance, and keys written later in send override
         * any with the same name.
         */
        Map<Long, LevelChunk> describe(ServerLevel level, ViewPose pose, CompoundTag stream);
    }

    /** Short-lived permission to stream the given references. */
    private record Grant(int tick, Set<ViewReference> sources, @Nullable Access liveAccess) {
    }

    /** Limits chunk encoding to one chunk per tick across all streams. */
    private static final class StreamBatch {
        /**
         * Set as soon as a target chunk is chosen, even if the later send fails.
         */
        boolean encodedChunk;
    }

    /**
     * Per player and reference stream state, and a diff base for each update.
     */
    private static final class Subscription {
        final ServerPlayer player;
        final ViewReference ref;
        final ServerLevel level;
        final ServerLevel viewerLevel;
        final UUID subscription;
        /**
         * Packed positions of chunks the client was successfully sent.
         */
        final Set<Long> known = new LinkedHashSet<>();
        /**
         * Chunks waiting to be encoded, one at a time through nearestPendingChunk.
         */
        final Set<Long> pending = new LinkedHashSet<>();
        /**
         * Packed BlockPos values changed inside known chunks since the last successful send.
         */
        final Set<Long> dirty = new LinkedHashSet<>();
        /**
         * Chunks the client must discard, cleared after a successful send.
         */
        final Set<Long> removed = new LinkedHashSet<>();
        /**
         * Null until the first send, which keeps inRange false and stops chunk loads from queueing
         * anything before then.
         */
        ChunkPos centre;
        /**
         * Timestamps start at Integer.MIN_VALUE and are compared after a long cast. With now =
         * 100, now - MIN_VALUE is 2147483748 as a long, where int arithmetic would overflow to a
         * negative value.
         */
        int renewed, renderDistance = RADIUS, terrainRadius = TERRAIN_RADIUS, lastAttempt = Integer.MIN_VALUE, lastChunkAttempt = Integer.MIN_VALUE, lastSent = Integer.MIN_VALUE;
        /**
         * Last sent data tag without the per-update deltas, used to skip idle updates.
         */
        CompoundTag previous = new CompoundTag();
        /**
         * Entity snapshots from the last successful send, keyed by network id.
         */
        Map<Integer, CompoundTag> entities = new LinkedHashMap<>();
        final Map<Integer, Map<Integer, SynchedEntityData.DataValue<?>>> dirtyEntities = new HashMap<>();

        /**
         * viewerLevel records the player's level at creation; tick compares it to the current one.
         */
        Subscription(ServerPlayer player, ViewReference ref, ServerLevel level, UUID subscription) { this.player = player; this.ref = ref; this.level = level; viewerLevel = player.serverLevel(); this.subscription = subscription; }

        boolean inRange(ChunkPos pos) {
            return centre != null && terrainDistance(pos.x, pos.z) <= terrainRadius;
        }

        /**
         * Chebyshev distance from the centre: with centre (0,0), chunk (3,-2) is at distance 3.
         */
        int terrainDistance(int x, int z) {
            return Math.max(Math.abs(x - centre.x), Math.abs(z - centre.z));
        }

        void send(ViewSource source, int now, StreamBatch batch) {
            // Returns before any state changes if the transport refuses.
            if (!TRANSPORT.canSendToPlayer(player, ref)) return;
            ViewPose pose = source.viewPose(1f);
            ChunkPos nextCentre = new ChunkPos(net.minecraft.core.BlockPos.containing(pose.position()));
            CompoundTag data = new CompoundTag();
            data.putInt("RenderDistance", renderDistance);
            Map<Long, LevelChunk> extraChunks = terrain.describe(level, pose, data);
            // Rescans only when the centre moves or the render distance changes. terrainRadius is
            // renderDistance + 1, so distance 2 gives radius 3, a 7 by 7 square of 49 chunks. Only
            // chunks loaded right now are queued; later loads arrive through chunkLoaded.
            if (!nextCentre.equals(centre) || terrainRadius != renderDistance + 1) {
                // Only chase chunks inside the current square shape.
                centre = nextCentre;
                terrainRadius = renderDistance + 1;
                for (int x = -terrainRadius; x <= terrainRadius; x++) for (int z = -terrainRadius; z <= terrainRadius; z++) {
                    long pos = ChunkPos.asLong(centre.x + x, centre.z + z);
                    if (!known.contains(pos) && level.getChunkSource().getChunkNow(centre.x + x, centre.z + z) != null) pending.add(pos);
                }
            }
            // Known chunks that left the square and aren't Terrain extras are moved to removed so
            // the client drops them.
            for (var it = known.iterator(); it.hasNext(); ) {
                long pos = it.next();
                if (!inRange(new ChunkPos(pos)) && !extraChunks.containsKey(pos)) { removed.add(pos); it.remove(); }
            }
            // Stale queue entries are pruned the same way, and Terrain extras the client lacks are
            // queued.
            pending.removeIf(pos -> !inRange(new ChunkPos(pos)) && !extraChunks.containsKey(pos));
            for (long pos : extraChunks.keySet()) if (!known.contains(pos)) pending.add(pos);

            // Throws if the dimension type holder has no registry key.
            data.putString("DimensionType", level.dimensionTypeRegistration().unwrapKey().orElseThrow().location().toString());
            data.putDouble("X", pose.position().x); data.putDouble("Y", pose.position().y); data.putDouble("Z", pose.position().z);
            var q = pose.orientation(); data.putDouble("QX", q.x()); data.putDouble("QY", q.y()); data.putDouble("QZ", q.z()); data.putDouble("QW", q.w());
            data.putDouble("Fov", pose.fov());
            // Day time is rounded down to a multiple of 20, so 12345 becomes 12340; the data then
            // changes at most every 20 ticks, letting idle updates be skipped.
            data.putLong("Time", (level.getDayTime() / 20L) * 20L);
            if (source instanceof ControlledViewSource controlled) data.put("Controls", controlled.viewControlState().toTag());
            // An empty array means no chunk in this update.
            byte[] chunk = new byte[0];
            Long sent = null;
            if (!batch.encodedChunk) {
                LevelChunk target = nearestPendingChunk(extraChunks);
                if (target != null) {
                    // The chunk slot and lastChunkAttempt are claimed before encoding, so a send
                    // that later fails still uses up this tick's chunk.
                    batch.encodedChunk = true;
                    lastChunkAttempt = now;
                    var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
                    try {
                        // The chunk and its light are serialized with the vanilla chunk packet
                        // codec into raw bytes for the client.
                        ClientboundLevelChunkWithLightPacket.STREAM_CODEC.encode(buffer, new ClientboundLevelChunkWithLightPacket(target, level.getChunkSource().getLightEngine(), null, null));
                        chunk = new byte[buffer.readableBytes()];
                        buffer.readBytes(chunk);
                        // The chunk moves from pending to known only after a successful send, so a
                        // failed send retries it.
                        sent = target.getPos().toLong();
                    } finally {
                        buffer.release();
                    }
                }
            }
            ListTag changes = new ListTag();
            // Each dirty block is sent only if its chunk is still known and loaded.
            for (long pos : dirty) {
                if (!known.contains(ChunkPos.asLong(net.minecraft.core.BlockPos.of(pos).getX() >> 4, net.minecraft.core.BlockPos.of(pos).getZ() >> 4))) continue;
                var block = net.minecraft.core.BlockPos.of(pos);
                if (!level.hasChunkAt(block)) continue;
                // The state goes out as its numeric block-state id, plus the block entity's update
                // tag when there is one.
                var change = new CompoundTag(); change.putLong("Pos", pos); change.putInt("State", Block.getId(level.getBlockState(block)));
                var be = level.getBlockEntity(block); if (be != null) change.put("Entity", be.getUpdateTag(level.registryAccess()));
                changes.add(change);
            }
            Map<Integer, CompoundTag> nextEntities = new LinkedHashMap<>();
            // A 64-block cube centred on the pose, so 32 blocks each way.
            ListTag entityChanges = new ListTag(); AABB range = AABB.ofSize(pose.position(), 64, 64, 64);
            for (var entity : level.getEntities((net.minecraft.world.entity.Entity) null, range)) {
                // At most 128 live entities; extras are left out, and any previously sent ones
                // appear in RemovedEntities.
                if (nextEntities.size() >= 128 || !entity.isAlive()) continue;
                var current = new CompoundTag(); current.putInt("Id", entity.getId()); current.putUUID("UUID", entity.getUUID());
                current.putString("Type", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
                current.putString("Name", entity.getName().getString());
                // Send the entity's position in world space.
                var position = WorldSpaces.toWorldPosition(entity, entity.position());
                current.putDouble("X", position.x); current.putDouble("Y", position.y); current.putDouble("Z", position.z);
                current.putFloat("Yaw", entity.getYRot()); current.putFloat("Pitch", entity.getXRot()); current.putFloat("Head", entity.getYHeadRot());
                // Each entity is diffed against the snapshot from the last successful send.
                CompoundTag old = entities.get(entity.getId());
                nextEntities.put(entity.getId(), current);
                // An entry is sent when the snapshot changed or data is dirty. A first-seen entity
                // carries all its non-default data; a known one carries only its dirty values.
                if (!current.equals(old) || dirtyEntities.containsKey(entity.getId())) {
                    var update = current.copy();
                    if (old == null || dirtyEntities.containsKey(entity.getId())) {
                        var values = old == null ? entity.getEntityData().getNonDefaultValues() : new ArrayList<>(dirtyEntities.get(entity.getId()).values());
                        // No TrackedData is attached when there are no values to send.
                        if (values != null && !values.isEmpty()) {
                            var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
                            try {
                                ClientboundSetEntityDataPacket.STREAM_CODEC.encode(buffer, new ClientboundSetEntityDataPacket(entity.getId(), values));
                                byte[] bytes = new byte[buffer.readableBytes()];
                                buffer.readBytes(bytes);
                                update.putByteArray("TrackedData", bytes);
                            } finally {
                                buffer.release();
                            }
                        }
                    }
                    entityChanges.add(update);
                }
            }
            // Ids sent before but missing from this scan.
            int[] removedEntities = entities.keySet().stream().filter(id -> !nextEntities.containsKey(id)).mapToInt(Integer::intValue).toArray();
            // Tag the update with the stream it belongs to.
            CompoundTag envelope = data.copy(); envelope.putUUID("Stream", subscription);
            if (!entityChanges.isEmpty()) envelope.put("Entities", entityChanges);
            if (removedEntities.length > 0) envelope.putIntArray("RemovedEntities", removedEntities);
            if (!changes.isEmpty()) envelope.put("Changes", changes);
            if (!removed.isEmpty()) envelope.putLongArray("Removed", removed.stream().mapToLong(Long::longValue).toArray());
            // Skips an update with no chunk, no deltas and unchanged data when the last send was
            // under 20 ticks ago. With lastSent = 100, tick 115 is skipped and tick 120 sends, so
            // updates arrive at least every 20 ticks.
            if (chunk.length == 0 && changes.isEmpty() && removed.isEmpty() && entityChanges.isEmpty() && removedEntities.length == 0 && data.equals(previous) && (long) now - lastSent < 20L) return;
            var payload = new Update(ref, envelope, chunk);
            // State is committed only when trySendToPlayer succeeds; otherwise the same deltas are
            // rebuilt on the next attempt.
            if (TRANSPORT.trySendToPlayer(player, ref, () -> payload)) {
                lastSent = now;
                previous = data;
                entities = nextEntities;
                dirtyEntities.clear();
                dirty.clear();
                removed.clear();
                if (sent != null) { pending.remove(sent); known.add(sent); }
            }
        }

        /**
         * Picks the pending chunk with the smallest distance, skipping chunks not loaded now.
         * Terrain extras always rank as TERRAIN_RADIUS, ties keep the earliest queued chunk, and a
         * distance of 0 returns at once.
         */
        private LevelChunk nearestPendingChunk(Map<Long, LevelChunk> extraChunks) {
            LevelChunk nearest = null; int distance = Integer.MAX_VALUE;
            for (long pos : pending) {
                int x = ChunkPos.getX(pos), z = ChunkPos.getZ(pos);
                LevelChunk extra = extraChunks.get(pos);
                int candidate = extra == null ? terrainDistance(x, z) : TERRAIN_RADIUS;
                if (candidate >= distance) continue;
                LevelChunk loaded = extra == null ? level.getChunkSource().getChunkNow(x, z) : extra;
                if (loaded == null) continue;
                nearest = loaded; distance = candidate;
                if (distance == 0) return nearest;
            }
            return nearest;
        }
    }

    public record Request(ViewReference reference, UUID subscription) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ViewSceneStreams.id("view_scene_request"));
        /**
         * Writes the reference as NBT followed by the subscription UUID.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (b, r) -> { b.writeNbt(r.reference.toTag()); b.writeUUID(r.subscription); },
                b -> new Request(ViewReference.fromTag(b.readNbt()), b.readUUID()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /// Changes the render distance of an existing stream.
    public record DistanceRequest(Request feed, int renderDistance) implements CustomPacketPayload {
        public static final Type<DistanceRequest> TYPE = new Type<>(ViewSceneStreams.id("view_scene_distance_request"));
        /**
         * Writes the embedded Request first, then the distance as a VarInt.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DistanceRequest> CODEC = StreamCodec.of(
                (buf, request) -> {
                    Request.CODEC.encode(buf, request.feed);
                    buf.writeVarInt(request.renderDistance);
                },
                buf -> new DistanceRequest(Request.CODEC.decode(buf), buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Update(ViewReference reference, CompoundTag data, byte[] chunk) implements CustomPacketPayload {
        public static final Type<Update> TYPE = new Type<>(ViewSceneStreams.id("view_scene_update"));
        /**
         * Reads the reference, the data tag and the chunk bytes, capping the chunk at 4 * 1024 *
         * 1024 = 4194304 bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Update> CODEC = StreamCodec.of(
                (b, u) -> { b.writeNbt(u.reference.toTag()); b.writeNbt(u.data); b.writeByteArray(u.chunk); },
                b -> new Update(ViewReference.fromTag(b.readNbt()), b.readNbt(), b.readByteArray(4 * 1024 * 1024)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
