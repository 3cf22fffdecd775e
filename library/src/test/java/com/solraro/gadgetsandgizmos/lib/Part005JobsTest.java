/*
 * Exercises server-side jobs of the library after a mod container named "sable" is added, so the
 * library routes world spaces through Sable sub-levels. Tests post NeoForge events, such as level
 * and server ticks, chunk unloads, block drops and server stop, and then check the library's
 * response: chunk tickets, cached storage topology, energy transfer and spilled items. The last
 * test drives a SQLite snapshot table through an in-memory JDBC connection. All tests share the
 * server started in join, and several post ServerStoppedEvent to check that library state is
 * cleared.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.database.SqliteDocumentSnapshots;
import com.solraro.gadgetsandgizmos.lib.inventory.ContainerStorageNetworks;
import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;
import com.solraro.gadgetsandgizmos.lib.power.AttachedEnergyInventory;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs of library part 005 (the non-client half) that the other tests leave untouched, joined as
 * the host joins the library with Sable among the loaded mods (each test class has a JVM of its
 * own, so the library is constructed here with Sable present).
 */
class Part005JobsTest {
    private static MinecraftServer server;

    @BeforeAll
    static void join() throws Exception {
        // The container is added before Host.join, so Sable is already listed when the library is
        // constructed.
        ModList.get().add(new ModContainer("sable", BusBuilder.builder().markerType(IModBusEvent.class).build()));
        server = Host.join(Dist.DEDICATED_SERVER).startServer();
    }

    @Test
    void withSableLoadedTheLibraryRoutesWorldSpacesThroughSubLevels() {
        ServerLevel level = server.overworld();
        // A new sub-level at the default pose; the centre block of its plot lies inside it.
        ServerSubLevel body = SubLevelContainer.getContainer(level).allocateNewSubLevel(new Pose3d());
        BlockPos inside = body.getPlot().getCenterBlock();
        assertTrue(WorldSpaces.isPhysicsAvailable());
        assertEquals(body.getUniqueId(), WorldSpaces.containingId(level, inside));
        // BlockPos.ZERO lies in no sub-level, so there is no containing id.
        assertNull(WorldSpaces.containingId(level, BlockPos.ZERO));
        // The provider is taken once for the life of the process.
        assertThrows(IllegalStateException.class, () -> WorldSpaces.register(
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("test", "other"), new WorldSpaces.Provider() {
            }));
    }

    @Test
    void terrainAheadOfAMovingSubLevelIsTicketedUntilTheServerStops() {
        // A level whose chunks from x = 2 eastwards are not loaded yet.
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD) {
            @Override
            protected ChunkSource createChunkSource() {
                return new ServerChunkCache(this) {
                    @Override
                    public LevelChunk getChunkNow(int x, int z) {
                        // Null for x >= 2 makes those chunks look unloaded while the rest load as
                        // usual.
                        return x >= 2 ? null : super.getChunkNow(x, z);
                    }
                };
            }
        };
        ServerSubLevel body = SubLevelContainer.getContainer(level).allocateNewSubLevel(new Pose3d());
        // The body has no velocity yet, so this tick predicts no sweep.
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        // A resting body leases nothing.
        assertTrue(level.getChunkSource().tickets().isEmpty());

        // The swept chunks are predicted again every third tick.
        body.linearVelocity().set(8, 0, 0);
        level.tickTime();
        // One tick after the body starts moving is not a prediction tick, so there are still no
        // tickets.
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        assertTrue(level.getChunkSource().tickets().isEmpty());
        level.tickTime();
        level.tickTime();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        // Two seconds at 8 blocks/s plus the 16-block margin reach chunk x = 2; loaded chunks need no ticket.
        assertEquals(Set.of(new ChunkPos(2, -1), new ChunkPos(2, 0), new ChunkPos(2, 1)), level.getChunkSource().tickets().keySet());

        // Server stop releases every ticket the library holds.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        assertTrue(level.getChunkSource().tickets().isEmpty());
    }

    @Test
    void storageNetworksAreRebuiltAfterAServerChunkUnloadAndForgottenAtStop() {
        ServerLevel level = server.overworld();
        // Four bare block entities two blocks apart on the row z = 40.
        BlockEntity source = placed(level, new BlockPos(0, 64, 40));
        BlockEntity a = placed(level, new BlockPos(2, 64, 40));
        BlockEntity b = placed(level, new BlockPos(4, 64, 40));
        BlockEntity c = placed(level, new BlockPos(6, 64, 40));
        List<BlockEntity> linked = new ArrayList<>(List.of(a, b));
        // The supplier reads the mutable list, so a link added later shows only when the library
        // asks for the links again.
        ContainerStorageNetworks.track(source, ignored -> List.copyOf(linked));
        assertEquals(Set.of(a, b), Set.copyOf(ContainerStorageNetworks.connected(a)));

        // The topology is cached: a new link shows only once something invalidates it.
        linked.add(c);
        assertEquals(Set.of(a, b), Set.copyOf(ContainerStorageNetworks.connected(a)));
        // An unload from a client-level chunk leaves the cached topology alone.
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(new LevelChunk(new ClientLevel(Level.OVERWORLD), new ChunkPos(0, 2))));
        assertEquals(Set.of(a, b), Set.copyOf(ContainerStorageNetworks.connected(a)));
        // An unload from a server-level chunk drops the cache, so the rebuilt network now includes
        // c.
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(new LevelChunk(level, new ChunkPos(0, 2))));
        assertEquals(Set.of(a, b, c), Set.copyOf(ContainerStorageNetworks.connected(a)));

        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        // After stop the network is forgotten and a is connected only to itself.
        assertEquals(List.of(a), ContainerStorageNetworks.connected(a));
    }

    @Test
    void attachedEnergyItemsChargeTheBlockWhileActiveAndSpillWhenItBreaks() {
        Item cell = new Item(new Item.Properties());
        Map<ItemStack, IEnergyStorage> charges = new IdentityHashMap<>();
        Capabilities.EnergyStorage.ITEM.register((stack, context) ->
            stack.getItem() == cell ? charges.computeIfAbsent(stack, s -> new EnergyStorage(1000, 1000, 1000, 500)) : null);
        ServerLevel level = server.overworld();
        BlockPos pos = new BlockPos(0, 64, 80);
        BlockEntity owner = placed(level, pos);
        EnergyStorage block = new EnergyStorage(10_000);
        boolean[] active = {false};
        // The block's storage and the active flag are read through suppliers, so changing
        // active[0] takes effect on the next tick.
        AttachedEnergyInventory attached = new AttachedEnergyInventory(owner, () -> block, () -> active[0]);
        assertTrue(attached.inventory().insertItem(0, new ItemStack(cell), false).isEmpty());

        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        // While inactive, a server tick moves no energy.
        assertEquals(0, block.getEnergyStored());
        active[0] = true;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        // One active tick moves 500, the cell's extraction limit.
        assertEquals(500, block.getEnergyStored());
        assertEquals(0, charges.get(attached.inventory().getStackInSlot(0)).getEnergyStored());

        // A drops event at the owner's position empties the attached inventory into the world.
        NeoForge.EVENT_BUS.post(new BlockDropsEvent(level, pos, null, owner, List.of(), null, ItemStack.EMPTY));
        assertTrue(attached.inventory().isEmpty());
        // Searches one block around pos for the spilled item.
        List<ItemEntity> spilled = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
        assertEquals(1, spilled.size());
        assertEquals(cell, spilled.getFirst().getItem().getItem());
    }

    @Test
    void documentSnapshotsKeepTwoVersionsAndFallBackPastADamagedOne() throws SQLException {
        assertThrows(IllegalArgumentException.class, () -> new SqliteDocumentSnapshots("1snap"));
        // The name becomes the table name; rows and damage query a table called snap.
        SqliteDocumentSnapshots snapshots = new SqliteDocumentSnapshots("snap");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            snapshots.install(c);
            // Saving under auto-commit throws, so the connection is switched to manual commit
            // before the real saves.
            assertThrows(SQLException.class, () -> snapshots.save(c, "doc", document(1)));
            c.setAutoCommit(false);
            assertNull(snapshots.load(c, "doc"));
            snapshots.save(c, "doc", document(1));
            // Saving an identical document twice leaves one row.
            snapshots.save(c, "doc", document(1));
            assertEquals(1, rows(c));
            snapshots.save(c, "doc", document(2));
            snapshots.save(c, "doc", document(3));
            // After versions 1, 2 and 3, only the two newest rows remain.
            assertEquals(2, rows(c));
            assertEquals(document(3), snapshots.load(c, "doc"));

            damage(c, "SELECT MAX(sequence) FROM snap");
            // With the newest row damaged, load falls back to version 2.
            assertEquals(document(2), snapshots.load(c, "doc"));
            // A damaged newest row is written again rather than taken as unchanged.
            snapshots.save(c, "doc", document(3));
            assertEquals(document(3), snapshots.load(c, "doc"));
            damage(c, "SELECT MAX(sequence) FROM snap");
            damage(c, "SELECT MIN(sequence) FROM snap");
            // With both rows damaged, load throws, yet contains still reports the document.
            assertThrows(SQLException.class, () -> snapshots.load(c, "doc"));
            assertTrue(snapshots.contains(c, "doc"));
        }
    }

    private static CompoundTag document(int version) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", version);
        return tag;
    }

    private static int rows(Connection c) throws SQLException {
        // Counts every row in snap, whichever document it belongs to.
        try (var s = c.createStatement(); var r = s.executeQuery("SELECT COUNT(*) FROM snap")) {
            r.next();
            return r.getInt(1);
        }
    }

    /** Overwrites the row the query names with bytes that no longer match its digest. */
    private static void damage(Connection c, String which) throws SQLException {
        long sequence;
        // The query picks the row: MAX(sequence) is the newest, MIN(sequence) the oldest.
        try (var s = c.createStatement(); var r = s.executeQuery(which)) {
            r.next();
            sequence = r.getLong(1);
        }
        try (PreparedStatement update = c.prepareStatement("UPDATE snap SET document = ? WHERE sequence = ?")) {
            update.setBytes(1, new byte[] {1, 2, 3});
            update.setLong(2, sequence);
            update.executeUpdate();
        }
    }

    private static BlockEntity placed(ServerLevel level, BlockPos pos) {
        // A bare block entity with null type and state, added to the level at pos; the tests use
        // it only as an identity and a position.
        BlockEntity entity = new BlockEntity(null, pos, (BlockState) null);
        level.setBlockEntity(entity);
        return entity;
    }
}
