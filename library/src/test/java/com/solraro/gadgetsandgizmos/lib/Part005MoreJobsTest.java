/*
 * Exercises the library's compute trackers, the menu block reference and the client effect gate
 * against one dedicated server started before all tests. Each compute test builds Module block
 * entities in the server's overworld and hands them to a static track call. It then advances the
 * server through tick(), which runs one server tick and posts a NeoForge ServerTickEvent. The
 * assertions read back what the tracker pushed through the module callbacks. The trackers are
 * static and the server is shared, so every test uses its own z coordinate and waits for refresh
 * ticks with modulo checks on the tick count.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.blockentity.SyncedBlockEntity;
import com.solraro.gadgetsandgizmos.lib.compat.computercraft.ComputeStoragePeripheral;
import com.solraro.gadgetsandgizmos.lib.control.ComputeClusterMonitor;
import com.solraro.gadgetsandgizmos.lib.control.ComputeDimensionalLinks;
import com.solraro.gadgetsandgizmos.lib.control.ComputeMediaIndicators;
import com.solraro.gadgetsandgizmos.lib.control.ComputeMonitorSnapshot;
import com.solraro.gadgetsandgizmos.lib.control.ComputeOverclocking;
import com.solraro.gadgetsandgizmos.lib.control.ComputeThermalState;
import com.solraro.gadgetsandgizmos.lib.control.ComputerMountSurface;
import com.solraro.gadgetsandgizmos.lib.control.DimensionalLinkUpgrade;
import com.solraro.gadgetsandgizmos.lib.control.UpgradeModule;
import com.solraro.gadgetsandgizmos.lib.menuconfig.MenuBlockReference;
import com.solraro.gadgetsandgizmos.lib.multiblock.ConnectedBlockGroup;
import com.solraro.gadgetsandgizmos.lib.physics.ClientEffectGate;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * More jobs of library part 005: the compute modules that bind their server-tick listeners on first
 * use, the menu block reference sent to client menus, and the client effect range gate.
 */
class Part005MoreJobsTest {
    /**
     * Shared by every test; Module constructors place themselves in its overworld, so it must be
     * set before any module is built.
     */
    private static MinecraftServer server;

    @BeforeAll
    static void join() throws Exception {
        // Runs once before the class's tests and starts the server that the tick helper and all
        // modules use.
        server = Host.join(Dist.DEDICATED_SERVER).startServer();
    }

    /** A block entity module placed in the overworld; a group of the given member positions. */
    private abstract static class Module extends BlockEntity implements UpgradeModule {
        /**
         * Five slots; the link test puts its upgrade in the last one, index 4.
         */
        final ItemStackHandler items = new ItemStackHandler(5);
        /**
         * Starts as just this block's position; tests reassign it to put two modules in one group,
         * and multiblock() reads it on every call.
         */
        List<BlockPos> members;

        Module(BlockPos pos, BlockState state) {
            // No block entity type is passed, and several subclasses pass a null state as well.
            super(null, pos, state);
            members = List.of(pos);
            // Placed in the overworld at construction, so a test never adds it separately.
            server.overworld().setBlockEntity(this);
        }

        @Override public IItemHandler inventory() { return items; }
        /**
         * Builds a new group on each call, with the first and last member positions as its two
         * given positions; for a single member both are the same block.
         */
        @Override public ConnectedBlockGroup multiblock() { return new ConnectedBlockGroup(members, members.getFirst(), members.getLast(), true); }
        @Override public List<ItemStack> contentsDrops() { return List.of(); }
        @Override public boolean interact(Player player, InteractionHand hand, BlockHitResult hit) { return false; }
    }

    /**
     * Link module that logs, in order, every demand and every power change the tracker reports.
     */
    private static final class Link extends Module implements ComputeDimensionalLinks.Source {
        final EnergyStorage energy;
        final List<Boolean> changes = new ArrayList<>();
        final List<Integer> demands = new ArrayList<>();

        Link(BlockPos pos, int stored) {
            super(pos, null);
            // Capacity, receive limit and extract limit are all 10,000 FE, so extracting the whole
            // stored amount in one call is never limited.
            energy = new EnergyStorage(10_000, 10_000, 10_000, stored);
        }

        @Override public IEnergyStorage dimensionalLinkEnergy() { return energy; }
        /**
         * Keeps only the billed cost; the cluster list is ignored.
         */
        @Override public void dimensionalLinkDemand(int tickCost, List<? extends ComputeDimensionalLinks.Source> cluster) { demands.add(tickCost); }
        @Override public void dimensionalLinkChanged(boolean powered) { changes.add(powered); }
    }

    private static final class LinkUpgrade extends Item implements DimensionalLinkUpgrade {
        LinkUpgrade() { super(new Item.Properties()); }
    }

    /**
     * Advances the server once, then posts the tick event by hand; pre picks the Pre or Post
     * phase. The tests use Pre for links and overclocking, and Post for media indicators, monitors
     * and peripherals.
     */
    private static void tick(boolean pre) {
        server.tickServer();
        NeoForge.EVENT_BUS.post(pre ? new ServerTickEvent.Pre(server) : new ServerTickEvent.Post(server));
    }

    @Test
    void dimensionalLinksPowerTheirClusterOnTheFirstTickAfterTrackingAndStayDarkWhenBuffersFallShort() {
        LinkUpgrade upgrade = new LinkUpgrade();
        // Buffers of 1000 and 600 FE: together they cover the first tick's 1000 FE cost, but the
        // second buffer alone cannot.
        Link first = new Link(new BlockPos(0, 64, 200), 1000);
        Link second = new Link(new BlockPos(1, 64, 200), 600);
        // Both modules share one member list, so each sees the same two-block group.
        first.members = second.members = List.of(first.getBlockPos(), second.getBlockPos());
        first.items.setStackInSlot(4, new ItemStack(upgrade));
        second.items.setStackInSlot(4, new ItemStack(upgrade));
        ComputeDimensionalLinks.track(first);
        ComputeDimensionalLinks.track(second);
        // Tracking alone leaves the link unpowered until a tick runs.
        assertFalse(ComputeDimensionalLinks.active(first));

        // Read before the tick; the assertion below expects it to move by two as the two members
        // switch on.
        long revision = ComputeDimensionalLinks.revision();
        tick(true);
        // Two upgrades at 500 FE cost 1000 a tick, billed to the first member and drained in order.
        assertEquals(List.of(1000), first.demands);
        assertEquals(List.of(0), second.demands);
        assertTrue(ComputeDimensionalLinks.active(first) && ComputeDimensionalLinks.active(second));
        assertEquals(List.of(true), first.changes);
        // The first buffer pays all 1000 and ends empty, while the second stays at 600.
        assertEquals(0, first.energy.getEnergyStored());
        assertEquals(600, second.energy.getEnergyStored());
        assertEquals(revision + 2, ComputeDimensionalLinks.revision());

        // 600 FE left cannot cover 1000: the cluster goes dark and nothing is drawn.
        tick(true);
        assertFalse(ComputeDimensionalLinks.active(first) || ComputeDimensionalLinks.active(second));
        assertEquals(List.of(true, false), second.changes);
        assertEquals(600, second.energy.getEnergyStored());
    }

    private static final class Indicated extends Module {
        /**
         * One entry per mediaUsage call, stored as layer, slot and status.
         */
        final List<int[]> usage = new ArrayList<>();

        Indicated(BlockPos pos) { super(pos, null); }

        @Override public void mediaUsage(int layer, int slot, int status) { usage.add(new int[] {layer, slot, status}); }
    }

    @Test
    void mediaIndicatorsRefreshTrackedModulesEveryTwentyTicksUntilTheyAreRemoved() {
        Indicated module = new Indicated(new BlockPos(0, 64, 220));
        ComputeMediaIndicators.track(module);
        while (server.getTickCount() % 20 != 19) tick(false);
        // The loop above stops one tick short of a multiple of 20, so nothing has been reported
        // yet and the next tick is the refresh.
        assertTrue(module.usage.isEmpty());
        tick(false);
        // One level per slot of each face; a slot without a media upgrade shows 0.
        assertEquals(5, module.usage.size());
        assertTrue(module.usage.stream().allMatch(u -> u[0] == 0 && u[2] == 0));

        // After removal, a full 20-tick cycle must add no entries.
        module.setRemoved();
        for (int i = 0; i < 20; i++) tick(false);
        // The count is still five, so nothing was added after removal. Status thresholds follow:
        // 749 of 1000 is under 75% and gives 0, 750 gives 1, 950 gives 2, and a capacity of 0 also
        // gives 2.
        assertEquals(5, module.usage.size());
        // The levels: three quarters of capacity warns, 95% is full.
        assertEquals(List.of(0, 1, 2, 2), List.of(ComputeMediaIndicators.status(749, 1000),
            ComputeMediaIndicators.status(750, 1000), ComputeMediaIndicators.status(950, 1000), ComputeMediaIndicators.status(0, 0)));
    }

    private static final class MountBlock extends Block implements ComputerMountSurface {
        MountBlock() { super(BlockBehaviour.Properties.of()); }

        /**
         * Reports the top face as the computer face and a mount height of 12; the monitor checks
         * these against the block placed above.
         */
        @Override public Direction computerFace(BlockState state) { return Direction.UP; }
        @Override public int computerMountHeight(BlockState state) { return 12; }
    }

    private static final class Monitor extends Module implements ComputeClusterMonitor.Source {
        /**
         * Every snapshot pushed, including NONE; the last one is what computeMonitorSnapshot
         * returns.
         */
        final List<ComputeMonitorSnapshot> shown = new ArrayList<>();

        Monitor(BlockPos pos, BlockState state) { super(pos, state); }

        @Override public boolean computeMonitorEnabled() { return true; }
        @Override public ComputeMonitorSnapshot computeMonitorSnapshot() { return shown.isEmpty() ? ComputeMonitorSnapshot.NONE : shown.getLast(); }
        @Override public void updateComputeMonitor(ComputeMonitorSnapshot snapshot) { shown.add(snapshot); }
    }

    @Test
    void clusterMonitorsGetASnapshotEveryFifthTickAndNoneWhileTheirMountIsUnusable() {
        Monitor mounted = new Monitor(new BlockPos(0, 64, 240), new MountBlock().defaultBlockState());
        // Placed on a plain block that is not a ComputerMountSurface.
        Monitor loose = new Monitor(new BlockPos(4, 64, 240), new Block(BlockBehaviour.Properties.of()).defaultBlockState());
        ComputeClusterMonitor.track(mounted);
        ComputeClusterMonitor.track(loose);
        while (server.getTickCount() % 5 != 4) tick(false);
        // The loop stops one tick before a multiple of 5, so no snapshot has arrived yet.
        assertTrue(mounted.shown.isEmpty());
        tick(false);
        assertEquals(1, mounted.shown.size());
        // Counts one module, since members still holds only its own position.
        assertEquals(1, mounted.shown.getFirst().modules());
        // Not a computer mount: the display is cleared.
        assertEquals(List.of(ComputeMonitorSnapshot.NONE), loose.shown);

        // A block in the mount space above (the computer reaches 4/16 into it) hides the stats.
        server.overworld().setBlock(mounted.getBlockPos().above(), new Block(BlockBehaviour.Properties.of()).defaultBlockState(), Block.UPDATE_ALL);
        // Five ticks reach the next refresh exactly once, so exactly one more snapshot arrives.
        for (int i = 0; i < 5; i++) tick(false);
        assertEquals(ComputeMonitorSnapshot.NONE, mounted.shown.getLast());
        assertEquals(2, mounted.shown.size());
    }

    private static final class Overclocked extends Module implements ComputeOverclocking.Source {
        /**
         * Each module has its own thermal state, and the assertions expect the tracker to write
         * one shared result into both.
         */
        final ComputeThermalState thermal = new ComputeThermalState();
        final ComputeOverclocking.Settings settings;
        /**
         * Counts thermalChanged calls, which shows how many times a module was stepped.
         */
        int changed;

        Overclocked(BlockPos pos, boolean enabled) {
            super(pos, null);
            // Only the enabled flag differs between modules; the other values are the same for all
            // of them.
            settings = new ComputeOverclocking.Settings(enabled, 1, 1.0, 2.0, 1.0, 0.0);
        }

        @Override public ComputeThermalState thermalState() { return thermal; }
        @Override public ComputeOverclocking.Settings overclockSettings() { return settings; }
        @Override public void thermalChanged() { changed++; }
    }

    @Test
    void overclockedGroupsSettleOnOneSharedTemperatureEachTick() {
        Overclocked hot = new Overclocked(new BlockPos(0, 64, 260), true);
        Overclocked cool = new Overclocked(new BlockPos(1, 64, 260), true);
        hot.members = cool.members = List.of(hot.getBlockPos(), cool.getBlockPos());
        // Starting temperatures are 60 and 40, both set with the overclocked flag off.
        hot.thermal.synchronize(60, false);
        cool.thermal.synchronize(40, false);
        ComputeOverclocking.track(hot);
        ComputeOverclocking.track(cool);
        tick(true);
        // The group is stepped once: both members are notified and share one temperature.
        assertEquals(1, hot.changed);
        assertEquals(1, cool.changed);
        assertEquals(hot.thermal.temperature(), cool.thermal.temperature());
        // The shared value lies above 20 and no higher than the hotter start of 60.
        assertTrue(hot.thermal.temperature() <= 60 && hot.thermal.temperature() > 20);
        assertFalse(hot.thermal.overclocked());
    }

    @Test
    void aDisabledModuleInAnOverclockedGroupOnlyCoolsOnItsOwn() {
        Overclocked on = new Overclocked(new BlockPos(0, 64, 270), true);
        Overclocked off = new Overclocked(new BlockPos(1, 64, 270), false);
        on.members = off.members = List.of(on.getBlockPos(), off.getBlockPos());
        // Only the disabled module starts hot; the enabled one keeps its initial thermal state.
        off.thermal.synchronize(60, false);
        ComputeOverclocking.track(on);
        ComputeOverclocking.track(off);
        tick(true);
        // Cooled once, not also stepped with the enabled module's group.
        assertEquals(1, off.changed);
    }

    @Test
    void storagePeripheralsAreClosedAndForgottenWhenTheirOwnerIsRemovedOrTheServerStops() {
        // Owner without a type or state, placed in the shared overworld.
        BlockEntity owner = new BlockEntity(null, new BlockPos(0, 64, 280), (BlockState) null);
        server.overworld().setBlockEntity(owner);
        // Peripherals are cached per owner, so the second call returns the same instance.
        ComputeStoragePeripheral peripheral = ComputeStoragePeripheral.of(owner, List::of);
        assertSame(peripheral, ComputeStoragePeripheral.of(owner, List::of));
        // A stop event for a different server leaves the cached peripheral in place.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(new MinecraftServer()));
        assertSame(peripheral, ComputeStoragePeripheral.of(owner, List::of));
        // Stopping the server the owner lives on clears the cache, and the next call builds a new
        // peripheral.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ComputeStoragePeripheral reopened = ComputeStoragePeripheral.of(owner, List::of);
        assertNotSame(peripheral, reopened);

        // Removing the owner alone is picked up on the next Post tick.
        owner.setRemoved();
        tick(false);
        assertNotSame(reopened, ComputeStoragePeripheral.of(owner, List::of));
        // Client owners get no peripheral.
        BlockEntity client = new BlockEntity(null, BlockPos.ZERO, (BlockState) null);
        client.setLevel(new ClientLevel(Level.OVERWORLD));
        assertEquals(null, ComputeStoragePeripheral.of(client, List::of));
    }

    private static final class MirroredBlock extends Block implements EntityBlock {
        MirroredBlock() { super(BlockBehaviour.Properties.of()); }

        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // An anonymous subclass, so each call yields a concrete SyncedBlockEntity at the
            // block's position and state.
            return new SyncedBlockEntity(null, pos, state) { };
        }
    }

    @Test
    void menuBlockReferencesReuseTheLoadedClientBlockEntityOrBuildAVirtualMirror() {
        MirroredBlock block = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("test", "mirrored"), new MirroredBlock());
        BlockPos pos = new BlockPos(3, 64, 300);
        BlockEntity owner = new BlockEntity(null, pos, block.defaultBlockState());
        server.overworld().setBlockEntity(owner);
        // Uses an empty registry access; the round trip below still has to reproduce the dimension
        // id and the block state.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        MenuBlockReference.encode(buf, owner);
        MenuBlockReference reference = MenuBlockReference.decode(buf);
        // Decoding gives back the owner's dimension id and block state, compared by equality with
        // a freshly built reference.
        assertEquals(new MenuBlockReference("minecraft:overworld", block.defaultBlockState()), reference);

        // The server side never resolves one.
        assertEquals(null, reference.resolveClient(server.overworld(), pos, null));
        ClientLevel client = new ClientLevel(Level.OVERWORLD);
        // No block entity is loaded at pos on the client yet, so a virtual mirror bound to the
        // client level comes back.
        BlockEntity mirror = reference.resolveClient(client, pos, null);
        assertTrue(mirror instanceof SyncedBlockEntity synced && synced.isVirtual());
        assertSame(client, mirror.getLevel());
        BlockEntity loaded = new BlockEntity(null, pos, block.defaultBlockState());
        client.setBlockEntity(loaded);
        // Once a block entity is loaded there, that instance is returned instead of a mirror.
        assertSame(loaded, reference.resolveClient(client, pos, null));
        // Another dimension is not searched, so a mirror is built again.
        assertNotSame(loaded, new MenuBlockReference("minecraft:the_nether", block.defaultBlockState()).resolveClient(client, pos, UUID.randomUUID()));
    }

    @Test
    void clientEffectsRunOnlyForClientOwnersTheInstalledRangeAccepts() {
        // near is at the origin and far at x 500, both on the client; serverSide is at the origin
        // but in the server's level.
        BlockEntity near = new BlockEntity(null, BlockPos.ZERO, (BlockState) null);
        BlockEntity far = new BlockEntity(null, new BlockPos(500, 64, 0), (BlockState) null);
        BlockEntity serverSide = new BlockEntity(null, BlockPos.ZERO, (BlockState) null);
        ClientLevel client = new ClientLevel(Level.OVERWORLD);
        near.setLevel(client);
        far.setLevel(client);
        serverSide.setLevel(server.overworld());
        // Nothing is in range until a range is installed.
        assertFalse(ClientEffectGate.withinRange(near));
        List<BlockEntity> probed = new ArrayList<>();
        // The predicate logs each owner it sees and accepts x below 64; add returns true, so the
        // logging never changes the answer.
        ClientEffectGate.installRange(owner -> probed.add(owner) && owner.getBlockPos().getX() < 64);
        assertTrue(ClientEffectGate.withinRange(near));
        assertFalse(ClientEffectGate.withinRange(far));
        assertFalse(ClientEffectGate.withinRange(serverSide));
        assertFalse(ClientEffectGate.withinRange(null));
        // Only the two client owners reached the predicate; the server-side owner and null were
        // rejected before it was called.
        assertEquals(List.of(near, far), probed);
        // Installing null throws and keeps the earlier predicate in place.
        assertThrows(NullPointerException.class, () -> ClientEffectGate.installRange(null));
        assertTrue(ClientEffectGate.withinRange(near));
    }
}
