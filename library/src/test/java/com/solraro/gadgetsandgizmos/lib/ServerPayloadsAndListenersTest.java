/*
 * Boots a dedicated-server host, adds the create, sable and aeronautics mod containers, binds the
 * optional subscribers, and collects every payload registration into a map keyed by id string
 * before the server starts. Tests pass payloads through receive, which encodes and decodes them
 * with the registered codec before calling the registered handler, the way a payload arrives from
 * a player. Replies are read from PacketDistributor's record of what each player was sent. Other
 * tests post game-bus events directly and check that the library's caches and listeners react. The
 * host, server and payload map are shared by every test in the class.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.chat.ServerChatApi;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalModules;
import com.solraro.gadgetsandgizmos.lib.control.PlayerHeldKeys;
import com.solraro.gadgetsandgizmos.lib.create.schedule.ScheduleDestinationPackets;
import com.solraro.gadgetsandgizmos.lib.create.schedule.ScheduleDestinationProvider;
import com.solraro.gadgetsandgizmos.lib.discovery.BlockEntityMembership;
import com.solraro.gadgetsandgizmos.lib.hologram.WorldSurveyApi;
import com.solraro.gadgetsandgizmos.lib.network.HeldKeysPayload;
import com.solraro.gadgetsandgizmos.lib.network.ItemSelectionPackets;
import com.solraro.gadgetsandgizmos.lib.network.SpatialSoundPayload;
import com.solraro.gadgetsandgizmos.lib.network.StreamingAudioPayload;
import com.solraro.gadgetsandgizmos.lib.physics.EntityMotionTelemetry;
import com.solraro.gadgetsandgizmos.lib.physics.ForceUnits;
import com.solraro.gadgetsandgizmos.lib.physics.SablePhysicalConnectionApi;
import com.solraro.gadgetsandgizmos.lib.schematic.SchematicSnapshotPackets;
import com.solraro.gadgetsandgizmos.lib.schematic.SchematicSnapshotProvider;
import com.simibubi.create.content.trains.schedule.ScheduleMenu;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server-side payloads and game listeners of library part 005 (the non-client half), joined
 * as the host joins the library: the mod-bus payload registration, the optional subscribers of the
 * module manifest (those needing another mod once that mod is loaded), and the game-bus events.
 */
class ServerPayloadsAndListenersTest {
    private static Host host;
    private static MinecraftServer server;
    private static Map<String, PayloadRegistrar.Registration<?>> payloads;

    @BeforeAll
    static void join() throws Exception {
        host = Host.join(Dist.DEDICATED_SERVER);
        // The mods some optional subscribers need, present from here on: the manifest binds their
        // subscribers now, as it would have at construction had the mods been loaded.
        for (String mod : List.of("create", "sable", "aeronautics")) {
            // The containers must be added before registerSubscribers, since subscribers that need
            // another mod are bound only when that mod is present.
            ModList.get().add(new ModContainer(mod, host.modBus));
        }
        OptionalModules.registerSubscribers(host.modBus, false);
        RegisterPayloadHandlersEvent registration = new RegisterPayloadHandlersEvent();
        host.modBus.post(registration);
        // toMap throws on a duplicate id, so a payload registered twice fails setup, before any
        // test runs.
        payloads = registration.getRegistrations().stream().collect(Collectors.toMap(r -> r.type().id().toString(), r -> r));
        server = host.startServer();
    }

    @Test
    void registersEachPayloadOnceWithItsDirection() {
        Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Direction> expected = Map.of(
            HeldKeysPayload.TYPE, PayloadRegistrar.Direction.TO_SERVER,
            StreamingAudioPayload.TYPE, PayloadRegistrar.Direction.TO_CLIENT,
            SpatialSoundPayload.TYPE, PayloadRegistrar.Direction.TO_CLIENT,
            ItemSelectionPackets.Begin.TYPE, PayloadRegistrar.Direction.TO_SERVER,
            ItemSelectionPackets.Save.TYPE, PayloadRegistrar.Direction.TO_SERVER,
            ItemSelectionPackets.Opened.TYPE, PayloadRegistrar.Direction.TO_CLIENT,
            SchematicSnapshotPackets.Request.TYPE, PayloadRegistrar.Direction.TO_SERVER,
            SchematicSnapshotPackets.Segment.TYPE, PayloadRegistrar.Direction.TO_CLIENT,
            ScheduleDestinationPackets.Request.TYPE, PayloadRegistrar.Direction.TO_SERVER,
            ScheduleDestinationPackets.Response.TYPE, PayloadRegistrar.Direction.TO_CLIENT);
        expected.forEach((type, direction) -> {
            PayloadRegistrar.Registration<?> registered = payloads.get(type.id().toString());
            // Comparing against null for a missing type gives a failure message naming the id.
            // Every registration is also expected to carry version 1.
            assertEquals(direction, registered == null ? null : registered.direction(), type.id().toString());
            assertEquals("1", registered.version());
        });
    }

    @Test
    void heldKeysTravelToTheServerAndStayFreshForThirtyTicks() {
        ServerPlayer player = Host.player(server.overworld(), "keys");
        // The capture predicate accepts only this player, which is why the second player below
        // keeps nothing.
        PlayerHeldKeys.register(p -> p == player);
        receive(HeldKeysPayload.TYPE, new HeldKeysPayload(Set.of("key.keyboard.w", "key.keyboard.left.shift")), player);
        assertEquals(Set.of("key.keyboard.w", "key.keyboard.left.shift"), PlayerHeldKeys.snapshot(player));
        // Moving 31 ticks ahead goes past the 30-tick freshness window, so the snapshot empties.
        player.tickCount += 31;
        assertEquals(Set.of(), PlayerHeldKeys.snapshot(player));

        // A player whose capture is off keeps no keys.
        ServerPlayer other = Host.player(server.overworld(), "other");
        receive(HeldKeysPayload.TYPE, new HeldKeysPayload(Set.of("key.keyboard.w")), other);
        assertEquals(Set.of(), PlayerHeldKeys.snapshot(other));
    }

    @Test
    void heldKeysRefuseForeignNamesAndOversizedSets() {
        // Mouse key names are rejected when the payload is decoded.
        assertThrows(DecoderException.class, () -> roundTrip(HeldKeysPayload.TYPE, new HeldKeysPayload(Set.of("key.mouse.left"))));
        Set<String> many = new LinkedHashSet<>();
        // The loop runs from 0 to MAX_KEYS inclusive, making MAX_KEYS + 1 names, one more than
        // allowed.
        for (int i = 0; i <= HeldKeysPayload.MAX_KEYS; i++) many.add("key.keyboard.k" + i);
        assertThrows(RuntimeException.class, () -> roundTrip(HeldKeysPayload.TYPE, new HeldKeysPayload(many)));
    }

    @Test
    void schematicSnapshotsAreSentInSegmentsThenATerminator() {
        ServerPlayer player = Host.player(server.overworld(), "builder");
        BlockPos pos = new BlockPos(3, 64, 5);
        CompoundTag data = new CompoundTag();
        data.putString("Note", "hello");
        player.serverLevel().setBlockEntity(new Snapshotting(pos, data));
        List<CustomPacketPayload> sent = PacketDistributor.sentTo(player);
        // The returned list is the live record for the player, so clearing it here leaves only the
        // replies to this request.
        sent.clear();

        UUID id = UUID.randomUUID();
        receive(SchematicSnapshotPackets.Request.TYPE, new SchematicSnapshotPackets.Request(id, List.of(pos)), player);
        SchematicSnapshotPackets.Segment last = assertInstanceOf(SchematicSnapshotPackets.Segment.class, sent.getLast());
        // The terminator has index -1 and success true. At least one data segment precedes it, and
        // the first carries the requested position and request id.
        assertEquals(-1, last.idx());
        assertTrue(last.success());
        assertTrue(sent.size() >= 2);
        SchematicSnapshotPackets.Segment first = (SchematicSnapshotPackets.Segment) sent.getFirst();
        assertEquals(pos, first.pos());
        assertEquals(id, first.id());

        // A second request within 20 ticks is refused: only a failed terminator comes back.
        sent.clear();
        receive(SchematicSnapshotPackets.Request.TYPE, new SchematicSnapshotPackets.Request(id, List.of(pos)), player);
        assertEquals(1, sent.size());
        assertFalse(((SchematicSnapshotPackets.Segment) sent.getFirst()).success());
    }

    @Test
    void schematicCaptureRefusesFarAndChangedBlocks() {
        ServerPlayer player = Host.player(server.overworld(), "far");
        // All three captures are refused: a block 640 along x (40 chunks away), a position where
        // this test placed no snapshotting block entity, and an empty list.
        assertThrows(IllegalArgumentException.class, () -> SchematicSnapshotPackets.capture(player, List.of(new BlockPos(16 * 40, 64, 0))));
        assertThrows(IllegalArgumentException.class, () -> SchematicSnapshotPackets.capture(player, List.of(new BlockPos(1, 64, 1))));
        assertThrows(IllegalArgumentException.class, () -> SchematicSnapshotPackets.capture(player, List.of()));
    }

    @Test
    void scheduleDestinationsAnswerTheOpenScheduleMenuOnly() {
        ServerPlayer player = Host.player(server.overworld(), "driver");
        Item schedule = new ScheduleItem();
        // Container id 7 ties the open menu to requests, which must quote the same id.
        player.containerMenu = new ScheduleMenu(null, 7, new ItemStack(schedule));
        List<CustomPacketPayload> sent = PacketDistributor.sentTo(player);
        sent.clear();
        UUID token = UUID.randomUUID();

        receive(ScheduleDestinationPackets.Request.TYPE, new ScheduleDestinationPackets.Request(7, token), player);
        ScheduleDestinationPackets.Response response = assertInstanceOf(ScheduleDestinationPackets.Response.class, sent.getFirst());
        // Worked through: the item offers Mine 12, Depot 9 and Depot 3. Depot keeps 3, and sorting
        // by distance gives Depot 3, then Mine 12.
        assertEquals(token, response.token());
        // Duplicates keep their nearest entry; the list is ordered by distance, then name.
        assertEquals(List.of(new ScheduleDestinationProvider.Destination("Depot", 3), new ScheduleDestinationProvider.Destination("Mine", 12)),
            response.destinations());

        // A request for another (stale) menu gets no reply.
        sent.clear();
        receive(ScheduleDestinationPackets.Request.TYPE, new ScheduleDestinationPackets.Request(8, token), player);
        assertTrue(sent.isEmpty());
    }

    @Test
    void chatMessagesReachInterceptorsWhichMayHideThem() {
        ServerPlayer player = Host.player(server.overworld(), "talker");
        List<ServerChatApi.Message> seen = new ArrayList<>();
        // The interceptor records every message, since add returns true, and hides only those that
        // start with an exclamation mark.
        ServerChatApi.intercept(server, message -> seen.add(message) && message.text().startsWith("!"));

        ServerChatEvent command = new ServerChatEvent(player, "!home", Component.literal("!home"));
        NeoForge.EVENT_BUS.post(command);
        assertTrue(command.isCanceled());
        ServerChatEvent plain = new ServerChatEvent(player, "hello", Component.literal("hello"));
        NeoForge.EVENT_BUS.post(plain);
        assertFalse(plain.isCanceled());
        assertEquals(List.of(new ServerChatApi.Message("!home", player.getUUID(), "talker"),
            new ServerChatApi.Message("hello", player.getUUID(), "talker")), seen);

        // A message another listener already cancelled is not forwarded.
        ServerChatEvent cancelled = new ServerChatEvent(player, "hidden", Component.literal("hidden"));
        cancelled.setCanceled(true);
        NeoForge.EVENT_BUS.post(cancelled);
        assertEquals(2, seen.size());

        // Stopping the server drops its interceptors.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        // After the stop, this message is neither recorded nor counted, so seen still has 2
        // entries.
        NeoForge.EVENT_BUS.post(new ServerChatEvent(player, "!late", Component.literal("!late")));
        assertEquals(2, seen.size());
    }

    @Test
    void chunkLoadsAndUnloadsMoveTheMembershipRevision() {
        var level = server.overworld();
        // Each chunk load and each unload raises the level's revision strictly above its previous
        // value.
        long before = BlockEntityMembership.revision(level);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(new LevelChunk(level, new ChunkPos(0, 0)), false));
        long loaded = BlockEntityMembership.revision(level);
        assertTrue(loaded > before);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(new LevelChunk(level, new ChunkPos(0, 0))));
        assertTrue(BlockEntityMembership.revision(level) > loaded);
    }

    @Test
    void aChunkEventMakesTheNextSurveyReadTheChunkAgain() {
        var level = server.overworld();
        level.setBlock(new BlockPos(3, 70, 3), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // The first reading covers the column topped by the stone at y 70. The stone placed at y
        // 75 is 5 higher, which is why the reading after the event is before + 5.
        int before = surfaceAt(level, 3, 3);
        level.setBlock(new BlockPos(3, 75, 3), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // The column was sampled already: without an event the cached surface stands.
        assertEquals(before, surfaceAt(level, 3, 3));
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level.getChunkSource().getChunkNow(0, 0), false));
        assertEquals(before + 5, surfaceAt(level, 3, 3));
    }

    /** The survey's surface height of a column, over as many ticks as its work budget needs. */
    private static int surfaceAt(net.minecraft.server.level.ServerLevel level, int x, int z) {
        // Each try advances the level by one tick and captures terrain around (8, 70, 8). A null
        // surface means the column is not published yet, and the test fails after 200 tries.
        for (int tick = 0; tick < 200; tick++) {
            level.tickTime();
            var surface = WorldSurveyApi.captureTerrain(level, new Vec3(8, 70, 8), 1).surface(x, z);
            if (surface != null) return surface.y();
        }
        throw new AssertionError("The survey never published the column");
    }

    @Test
    void aTeleportForgetsTheMotionSample() {
        ServerPlayer player = Host.player(server.overworld(), "runner");
        var level = player.serverLevel();
        player.setPos(0, 64, 0);
        // The first call starts sampling at the origin. After a tick and a move to x=1 the
        // velocity has a positive x, and the teleport event resets it to zero.
        EntityMotionTelemetry.velocity(player);
        level.tickTime();
        player.setPos(1, 64, 0);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Post(level));
        assertTrue(EntityMotionTelemetry.velocity(player).x > 0.0D);
        NeoForge.EVENT_BUS.post(new EntityTeleportEvent(player, 100, 64, 0));
        assertEquals(Vec3.ZERO, EntityMotionTelemetry.velocity(player));
    }

    @Test
    void physicalConnectionsJoinBodiesUntilTheirLevelUnloads() {
        var level = server.overworld();
        var container = SubLevelContainer.getContainer(level);
        // Links a-b and b-c make the connected set reached from a contain all three bodies.
        ServerSubLevel a = container.allocateNewSubLevel(new Pose3d());
        ServerSubLevel b = container.allocateNewSubLevel(new Pose3d());
        ServerSubLevel c = container.allocateNewSubLevel(new Pose3d());
        Handle ab = new Handle();
        SablePhysicalConnectionApi.track(a, b, ab);
        SablePhysicalConnectionApi.track(b, c, new Handle());
        assertEquals(Set.of(a.getUniqueId(), b.getUniqueId(), c.getUniqueId()), SablePhysicalConnectionApi.connectedBodyIds(level, Set.of(a.getUniqueId())));

        // A handle that is no longer valid drops its link at the next tick's read.
        ab.valid = false;
        level.tickTime();
        assertEquals(Set.of(a.getUniqueId()), SablePhysicalConnectionApi.connectedBodyIds(level, Set.of(a.getUniqueId())));

        // Unloading the level drops every link it held, so b is left connected only to itself.
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        assertEquals(Set.of(b.getUniqueId()), SablePhysicalConnectionApi.connectedBodyIds(level, Set.of(b.getUniqueId())));
    }

    @Test
    void aeronauticsUnitsAreInstalledAtCommonSetup() {
        // runEnqueuedWork runs the work queued by setup handlers, which is where the force units
        // get installed.
        host.modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
        assertEquals("aeronautics.unit.pixel_newton", ((net.minecraft.network.chat.MutableComponent) ForceUnits.thrust(2.0)).getKey());
        // Registering again after setup throws, since units are already installed.
        assertThrows(IllegalStateException.class, () -> ForceUnits.register(v -> Component.empty(), v -> Component.empty()));
    }

    /** What the host does with a payload that arrives from the player: decode it, then hand it to its handler. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void receive(CustomPacketPayload.Type<T> type, T payload, Player from) {
        // The map holds wildcard registrations, so the cast restores the payload's type before its
        // handler is called.
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) payloads.get(type.id().toString());
        registration.handler().handle(roundTrip(type, payload), Host.from(from));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(CustomPacketPayload.Type<T> type, T payload) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) payloads.get(type.id().toString());
        // Encoding and then decoding in a fresh buffer applies the codec's checks, so an invalid
        // payload fails here (a DecoderException for foreign key names).
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        registration.codec().encode(buf, payload);
        return registration.codec().decode(buf);
    }

    /** A block entity that gives the schematic snapshot it was made with. */
    private static final class Snapshotting extends BlockEntity implements SchematicSnapshotProvider {
        /**
         * The tag given at construction. Each snapshot returns a copy, so callers cannot change
         * the stored tag.
         */
        private final CompoundTag data;

        Snapshotting(BlockPos pos, CompoundTag data) {
            // No block entity type or block state is given, since the test only needs the position
            // and the snapshot.
            super(null, pos, (BlockState) null);
            this.data = data;
        }

        @Override
        public CompoundTag schematicSnapshot(net.minecraft.core.HolderLookup.Provider registries) {
            return data.copy();
        }
    }

    /** A schedule item offering two stations, one named twice. */
    private static final class ScheduleItem extends Item implements ScheduleDestinationProvider {
        ScheduleItem() {
            super(new Item.Properties());
        }

        @Override
        public List<Destination> scheduleDestinations(ServerPlayer player, ItemStack stack) {
            // Depot appears twice, at 9 and at 3, which exercises the merge of duplicates to the
            // nearest entry.
            return List.of(new Destination("Mine", 12), new Destination("Depot", 9), new Destination("Depot", 3));
        }
    }

    /**
     * A constraint handle whose validity the test can switch off to make the tracked link go
     * stale.
     */
    private static final class Handle implements PhysicsConstraintHandle {
        boolean valid = true;

        @Override
        public boolean isValid() {
            return valid;
        }
    }
}
