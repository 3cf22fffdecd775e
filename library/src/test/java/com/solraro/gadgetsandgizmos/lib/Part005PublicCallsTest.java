/*
 * Drives the library's integration entry points the way an outside caller would. Static register
 * or install calls plug Create, ComputerCraft and other mods into library interfaces, and the
 * tests then use those interfaces and the probe data adapters. Tests build a fresh server level
 * through level(), place blocks with setBlock and block entities with setBlockEntity, then check
 * both returned values and side effects on the entities. Adapters exchange GraphValue values
 * through ports named by string id. Registrations are static and persist across tests; the kinetic
 * test shows that registering the same provider a second time throws.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.actors.roller.RollerBlock;
import com.simibubi.create.content.contraptions.actors.roller.RollerBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import com.simibubi.create.foundation.blockEntity.IMultiBlockEntityContainer;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.solraro.gadgetsandgizmos.lib.block.BlockStateUpdates;
import com.solraro.gadgetsandgizmos.lib.compat.computercraft.ComputerCraftComputeMedia;
import com.solraro.gadgetsandgizmos.lib.compat.computercraft.ComputerCraftScriptSession;
import com.solraro.gadgetsandgizmos.lib.compat.computercraft.ComputerScriptHost;
import com.solraro.gadgetsandgizmos.lib.compat.controlling.ControlPanelDataAdapter;
import com.solraro.gadgetsandgizmos.lib.compat.numismatics.NumismaticsDataAdapter;
import com.solraro.gadgetsandgizmos.lib.compat.propulsion.PropulsionThrusterDataAdapter;
import com.solraro.gadgetsandgizmos.lib.control.BlockRedstoneSignals;
import com.solraro.gadgetsandgizmos.lib.control.ComputeMedia;
import com.solraro.gadgetsandgizmos.lib.control.FrequencyBinding;
import com.solraro.gadgetsandgizmos.lib.control.WirelessSignalLink;
import com.solraro.gadgetsandgizmos.lib.control.WirelessSignals;
import com.solraro.gadgetsandgizmos.lib.create.CreateStorageIdentity;
import com.solraro.gadgetsandgizmos.lib.create.KineticBlockStateUpdates;
import com.solraro.gadgetsandgizmos.lib.create.control.CreateWirelessSignals;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.inventory.ContainerStorageIdentity;
import com.solraro.gadgetsandgizmos.lib.probe.BlockEntityDataPort;
import com.solraro.gadgetsandgizmos.lib.probe.CreateRollerDataAdapter;
import com.solraro.gadgetsandgizmos.lib.probe.LecternDataAdapter;
import com.solraro.gadgetsandgizmos.lib.script.ScriptMediaLabel;
import com.solraro.gadgetsandgizmos.lib.script.ScriptRequest;
import com.solraro.gadgetsandgizmos.lib.script.ScriptTerminal;
import dan200.computercraft.api.filesystem.Mount;
import dan200.computercraft.api.media.IMedia;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.core.filesystem.MemoryMount;
import dan200.computercraft.shared.platform.PlatformHelper;
import dev.ithundxr.createnumismatics.testdouble.VendorBlockEntity;
import dev.propulsionteam.propulsionsimulated.testdouble.ThrusterBlockEntity;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import org.junit.jupiter.api.Test;

/**
 * The public calls of 005_lib that a caller of the library hands in (register() of the Create and
 * ComputerCraft integrations, the script session, probe adapters), driven as such a caller would.
 */
class Part005PublicCallsTest {
    /**
     * Boolean property that Shaft records, so each call shows which state was in the world at that
     * moment.
     */
    private static final BooleanProperty LIT = BooleanProperty.create("lit");
    /**
     * Block whose only state property is LIT.
     */
    private static final Block SHAFT = new Block(BlockBehaviour.Properties.of()) {
        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(LIT);
        }
    };
    private static final Block PLAIN = new Block(BlockBehaviour.Properties.of());
    /**
     * Create link block whose state definition holds only RECEIVER.
     */
    private static final Block LINK = new RedstoneLinkBlock(BlockBehaviour.Properties.of()) {
        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(RedstoneLinkBlock.RECEIVER);
        }
    };
    /**
     * Create roller block whose state definition holds only FACING.
     */
    private static final Block ROLLER = new RollerBlock(BlockBehaviour.Properties.of()) {
        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(RollerBlock.FACING);
        }
    };
    /**
     * Shared type that lists all four blocks as valid; its factory returns null, so every block
     * entity here is constructed directly.
     */
    private static final BlockEntityType<BlockEntity> TYPE = new BlockEntityType<>((pos, state) -> null, Set.of(SHAFT, PLAIN, LINK, ROLLER));

    /**
     * Constructs a new MinecraftServer on each call and returns its overworld.
     */
    private static ServerLevel level() {
        return new MinecraftServer().overworld();
    }

    /** Records what the kinetic handler does to it, with the block state it saw at the time. */
    private static final class Shaft extends KineticBlockEntity {
        /**
         * Entries in call order: detach and attach, each with the LIT value in the world at that
         * moment, and send for each sync.
         */
        final List<String> calls = new ArrayList<>();

        Shaft(BlockPos pos) {
            super(TYPE, pos, SHAFT.defaultBlockState());
        }

        @Override
        public void detachKinetics() {
            calls.add("detach lit=" + getLevel().getBlockState(getBlockPos()).getValue(LIT));
            // Calls through, so isAttachedToKinetics reflects the real attachment.
            super.detachKinetics();
        }

        @Override
        public void attachKinetics() {
            calls.add("attach lit=" + getLevel().getBlockState(getBlockPos()).getValue(LIT));
            super.attachKinetics();
        }

        @Override
        public void sendData() {
            // Skipping super reduces the sync to a log entry.
            calls.add("send");
        }
    }

    @Test
    void kineticStateChangesDetachTheEntityAroundTheWriteAndSkipRemovedOnes() {
        // Installs the Create kinetic handler as the provider behind BlockStateUpdates.set.
        KineticBlockStateUpdates.register();
        ServerLevel level = level();
        BlockPos pos = new BlockPos(0, 64, 0);
        // The world starts with LIT false before the block entity is placed.
        level.setBlock(pos, SHAFT.defaultBlockState().setValue(LIT, false), Block.UPDATE_ALL);
        Shaft shaft = new Shaft(pos);
        level.setBlockEntity(shaft);

        // Flag 3 is the same value as Block.UPDATE_ALL used above.
        assertTrue(BlockStateUpdates.set(level, pos, SHAFT.defaultBlockState().setValue(LIT, true), 3));
        // Detached under the old state, reattached and synced under the new one.
        assertEquals(List.of("detach lit=false", "attach lit=true", "send"), shaft.calls);
        assertTrue(shaft.isAttachedToKinetics());

        // A replacement that removes the block entity leaves it detached and unsynced.
        shaft.calls.clear();
        // PLAIN is a different block, so this write replaces the shaft's block.
        assertTrue(BlockStateUpdates.set(level, pos, PLAIN.defaultBlockState(), 3));
        assertEquals(List.of("detach lit=true"), shaft.calls);
        assertFalse(shaft.isAttachedToKinetics());
        // The handler answers with setBlock's result: an unchanged state is no change.
        assertFalse(BlockStateUpdates.set(level, pos, PLAIN.defaultBlockState(), 3));
        // Only one provider may take over block state writes.
        assertThrows(IllegalStateException.class, KineticBlockStateUpdates::register);
    }

    @Test
    void createMultiblockMembersShareTheirControllersIdentity() {
        // Installs the resolver that ContainerStorageIdentity consults for Create multiblocks.
        CreateStorageIdentity.register();
        ServerLevel level = level();
        BlockPos controller = new BlockPos(0, 64, 0);
        BlockPos member = new BlockPos(0, 66, 0);
        level.setBlock(member, PLAIN.defaultBlockState(), Block.UPDATE_ALL);
        // The member at y 66 names the controller at y 64, where no block has been placed.
        level.setBlockEntity(new Member(member, controller));
        // The position resolves to the controller even though nothing is placed there.
        assertEquals(controller, ContainerStorageIdentity.position(level, member));

        // A block entity that is not a multiblock gets null from the resolver and keeps its own position.
        BlockPos single = new BlockPos(5, 64, 0);
        level.setBlock(single, PLAIN.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlockEntity(new BlockEntity(TYPE, single, PLAIN.defaultBlockState()));
        assertEquals(single, ContainerStorageIdentity.position(level, single));
    }

    /**
     * Multiblock member that always reports the controller given at construction.
     */
    private static final class Member extends BlockEntity implements IMultiBlockEntityContainer {
        private final BlockPos controller;

        Member(BlockPos pos, BlockPos controller) {
            super(TYPE, pos, PLAIN.defaultBlockState());
            this.controller = controller;
        }

        @Override
        public BlockPos getController() {
            return controller;
        }
    }

    @Test
    void wirelessLinksJoinCreatesNetworkAndLinkBlocksReadTheirSide() {
        // Plugs Create's redstone link network into WirelessSignals.
        CreateWirelessSignals.register();
        assertTrue(WirelessSignals.isAvailable());
        ServerLevel level = level();
        Item red = new Item(new Item.Properties());
        Item blue = new Item(new Item.Properties());
        // Each binding holds one item in its first slot and an empty second slot; the red and blue
        // items make the two frequencies differ.
        FrequencyBinding binding = new FrequencyBinding("main");
        binding.set(new ItemStack(red), ItemStack.EMPTY);
        FrequencyBinding other = new FrequencyBinding("other");
        other.set(new ItemStack(blue), ItemStack.EMPTY);

        List<Integer> heard = new ArrayList<>();
        // The receiver, created with true, appends every value it is told to heard; the sender
        // eight blocks east is created with false and a listener that does nothing.
        WirelessSignalLink receiver = WirelessSignals.create(true, () -> true, () -> new BlockPos(0, 64, 0), heard::add);
        WirelessSignalLink sender = WirelessSignals.create(false, () -> true, () -> new BlockPos(8, 64, 0), value -> { });
        receiver.refresh(level, binding);
        assertTrue(receiver.registered());
        sender.refresh(level, binding);
        // 20 is above the redstone maximum, and after update the receiver hears 15.
        sender.transmit(20);
        assertEquals(0, heard.getLast(), "transmit only stores the value until update");
        sender.update();
        assertEquals(15, heard.getLast());
        assertEquals(15, receiver.signal(level));

        // Retuning the sender takes it out of the receiver's network.
        sender.refresh(level, other);
        // Retuning pushes 0 to the receiver, since no sender remains on its frequency.
        assertEquals(0, heard.getLast());
        assertEquals(0, receiver.signal(level));
        // A link Create dropped shows as unregistered, and the next refresh adds it back.
        Create.REDSTONE_LINK_NETWORK_HANDLER.networksIn(level).clear();
        assertFalse(receiver.registered());
        receiver.refresh(level, binding);
        assertTrue(receiver.registered());
        // An unbound binding unregisters.
        receiver.refresh(level, new FrequencyBinding("none"));
        assertFalse(receiver.registered());

        // Link blocks: a receiver reports what it heard, a transmitter its own signal.
        BlockPos receiving = new BlockPos(0, 70, 0);
        BlockPos sending = new BlockPos(4, 70, 0);
        level.setBlock(receiving, LINK.defaultBlockState().setValue(RedstoneLinkBlock.RECEIVER, true), Block.UPDATE_ALL);
        level.setBlock(sending, LINK.defaultBlockState().setValue(RedstoneLinkBlock.RECEIVER, false), Block.UPDATE_ALL);
        // Both link entities get received signal 9 and own signal 3, so the value read shows which
        // one the block's RECEIVER state selected.
        for (BlockPos pos : List.of(receiving, sending)) {
            RedstoneLinkBlockEntity link = new RedstoneLinkBlockEntity(TYPE, pos, level.getBlockState(pos));
            link.setReceivedSignal(9);
            link.setSignal(3);
            level.setBlockEntity(link);
        }
        assertEquals(9, BlockRedstoneSignals.read(level, receiving, null));
        assertEquals(3, BlockRedstoneSignals.read(level, sending, null));
    }

    @Test
    void floppyDisksOpenAsLabelledComputeMedia() throws IOException {
        // Only the item registered as computercraft:disk is treated as a floppy.
        Item diskItem = new Item(new Item.Properties());
        Item otherItem = new Item(new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("computercraft", "disk"), diskItem);
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("test", "other_media"), otherItem);
        // A 4096-byte memory mount holding one startup.lua file.
        MemoryMount data = new MemoryMount(4096).addFile("startup.lua", "print('hi')");
        // Label history; getLabel returns the newest entry.
        List<String> labels = new ArrayList<>(List.of("Boot"));
        IMedia disk = new IMedia() {
            @Override
            public String getLabel(HolderLookup.Provider registries, ItemStack stack) {
                return labels.getLast();
            }

            @Override
            public boolean setLabel(ItemStack stack, String label) {
                // Accepts labels of at most 8 characters and appends them to the history; longer
                // labels return false.
                return label.length() <= 8 && labels.add(label);
            }

            @Override
            public Mount createDataMount(ItemStack stack, ServerLevel level) {
                // A data mount is given only for a single-item stack, so a stack of two gets null.
                return stack.getCount() == 1 ? data : null;
            }
        };
        // The other item has media too, so only the item id rule keeps it out.
        PlatformHelper.get().registerMediaProvider(stack -> stack.isEmpty() ? null : disk);
        ComputerCraftComputeMedia.register();
        // Registering twice is expected to pass without an error.
        ComputerCraftComputeMedia.register();
        MinecraftServer server = new MinecraftServer();

        ItemStack floppy = new ItemStack(diskItem);
        assertTrue(ComputeMedia.accepts(floppy));
        ComputeMedia.Medium medium = ComputeMedia.open(server, floppy);
        // Capacity comes from the mount's 4096-byte size.
        assertEquals(4096, medium.capacity());
        assertArrayEquals("print('hi')".getBytes(StandardCharsets.UTF_8), medium.storage().read("startup.lua"));
        // The storage also serves as the label handle, backed by the disk's getLabel and setLabel.
        ScriptMediaLabel label = (ScriptMediaLabel) medium.storage();
        assertEquals("Boot", label.label());
        // "Games" has 5 characters and is accepted; "Far too long" has 12, so setLabel returns
        // false.
        label.label("Games");
        assertEquals("Games", label.label());
        // A label the disk refuses surfaces as an IOException.
        assertThrows(IOException.class, () -> label.label("Far too long"));

        assertFalse(ComputeMedia.accepts(new ItemStack(otherItem)));
        // Opening the refused item fails with an IOException rather than returning a medium.
        assertThrows(IOException.class, () -> ComputeMedia.open(server, new ItemStack(otherItem)));
        // A disk without a data mount does not open.
        IOException none = assertThrows(IOException.class, () -> ComputeMedia.open(server, new ItemStack(diskItem, 2)));
        // A count of 2 makes createDataMount return null, which is reported with this message.
        assertEquals("No data disk is present", none.getMessage());
    }

    @Test
    void scriptSessionBootsItsRuntimeOnTheWorkspaceAndClosesWhenTheServerStops() throws IOException {
        // Installs the ComputerCraft session implementation.
        ComputerCraftScriptSession.install();
        MinecraftServer server = new MinecraftServer();
        // Host with no peripheral that lets every player in and publishes no monitors.
        ComputerScriptHost owner = new ComputerScriptHost() {
            @Override public MinecraftServer server() { return server; }
            @Override public Level level() { return server.overworld(); }
            @Override public Vec3 worldPosition() { return new Vec3(0.5, 64.5, 0.5); }
            @Override public IPeripheral peripheral() { return null; }
            @Override public boolean canAccess(ServerPlayer player) { return true; }
            @Override public void publishMonitor(String key, UUID publisher, ScriptTerminal terminal) { }
        };
        // A 64 KiB workspace (1 << 16 bytes) seeded with an old startup program that the session
        // must replace.
        MemoryMount workspace = new MemoryMount(1 << 16).addFile("startup", "old()");
        UUID id = UUID.randomUUID();
        ComputerCraftScriptSession session = new ComputerCraftScriptSession(owner, id, workspace);
        // Request 1 asks for output x as a number; registering it boots the runtime.
        session.register(new ScriptRequest(id, 1, "output.x = 1", Map.of(), Map.of("x", "number")));

        assertTrue(session.running());
        // The runtime replaces any old startup program, and disk startup is turned off.
        assertFalse(workspace.exists("startup"));
        byte[] runtime;
        // The expected runtime is the runtime.lua resource beside ScriptSession, compared byte for
        // byte with the startup.lua that was written.
        try (InputStream in = com.solraro.gadgetsandgizmos.lib.script.ScriptSession.class.getResourceAsStream("runtime.lua")) {
            runtime = in.readAllBytes();
        }
        assertArrayEquals(runtime, read(workspace, "startup.lua"));
        // The .settings file is checked for the entry that turns disk startup off.
        assertTrue(new String(read(workspace, ".settings"), StandardCharsets.UTF_8).contains("shell.allow_disk_startup\"]=false"));
        session.tick();
        assertNull(session.poll(), "no result before the script completes");

        // Stopping this session's server closes the session.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        assertFalse(session.running());
        // A closed session ignores new requests.
        session.register(new ScriptRequest(id, 2, "output.x = 2", Map.of(), Map.of("x", "number")));
        assertFalse(session.running());
    }

    /**
     * Reads a whole file into a buffer of its reported size; the loop repeats because one channel
     * read may return fewer bytes than requested.
     */
    private static byte[] read(Mount mount, String path) throws IOException {
        try (var channel = mount.openForRead(path)) {
            ByteBuffer buffer = ByteBuffer.allocate((int) mount.getSize(path));
            while (buffer.hasRemaining() && channel.read(buffer) > 0) { }
            return buffer.array();
        }
    }

    @Test
    void lecternShowsTheOpenPagePreferringSignedText() {
        // Lectern built without a level, holding a plain item that carries both book components.
        LecternBlockEntity lectern = new LecternBlockEntity(new BlockPos(0, 64, 0), PLAIN.defaultBlockState());
        ItemStack book = new ItemStack(new Item(new Item.Properties()));
        // Signed content has two pages, and the second is split over two lines.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough("Log"), "Ann", 0,
                List.of(Filterable.passThrough(Component.literal("intro")), Filterable.passThrough(Component.literal("north\nsouth"))), true));
        // Writable drafts have three pages.
        book.set(DataComponents.WRITABLE_BOOK_CONTENT, new WritableBookContent(
                List.of(Filterable.passThrough("draft"), Filterable.passThrough("draft 2"), Filterable.passThrough("draft 3"))));
        lectern.setBook(book);
        // Page index 1 is zero-based; the adapter reports it one-based as 2.
        lectern.setPage(1);
        LecternDataAdapter adapter = new LecternDataAdapter();

        assertEquals(2, adapter.read(lectern, "page").asNumber());
        assertEquals("north\nsouth", adapter.read(lectern, "page_text").asString());
        // Lines are keyed one-based as strings: north under "1", south under "2".
        assertEquals(GraphValue.map(Map.of("1", GraphValue.string("north"), "2", GraphValue.string("south"))),
                adapter.read(lectern, "lines"));
        // Past the signed book's last page there is no page, though the draft has a third one.
        lectern.setPage(2);
        // Zero-based page 2 lies past the two signed pages, so page reads 0 and lines is empty.
        assertEquals(0, adapter.read(lectern, "page").asNumber());
        assertEquals(GraphValue.map(Map.of()), adapter.read(lectern, "lines"));
    }

    @Test
    void rollerPauseStoresTheRowsMaterialAndResumeRestoresIt() {
        ServerLevel level = level();
        Item gravel = new Item(new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("test", "roller_gravel"), gravel);
        BlockState north = ROLLER.defaultBlockState().setValue(RollerBlock.FACING, Direction.NORTH);
        List<RollerBlockEntity> rollers = new ArrayList<>();
        // Three rollers in a row along east-west, and a fourth beside them facing another way.
        for (int x = 0; x < 4; x++) {
            BlockPos pos = new BlockPos(x, 64, 0);
            // Rollers at x 0 to 2 face north, and the one at x 3 faces south.
            BlockState state = x < 3 ? north : ROLLER.defaultBlockState().setValue(RollerBlock.FACING, Direction.SOUTH);
            level.setBlock(pos, state, Block.UPDATE_ALL);
            RollerBlockEntity roller = new RollerBlockEntity(TYPE, pos, state);
            // Each roller gets a filtering behaviour set to gravel.
            roller.filtering = new FilteringBehaviour(roller);
            roller.filtering.setFilter(new ItemStack(gravel));
            level.setBlockEntity(roller);
            rollers.add(roller);
        }
        // The adapter is driven on the middle roller of the three.
        RollerBlockEntity target = rollers.get(1);
        CreateRollerDataAdapter adapter = new CreateRollerDataAdapter();
        // Persistent data key under which the paused material is stored on each roller in the row.
        String paused = "gadgetsngizmos:roller_paused_material";

        // Pausing clears the target's filter and marks all three north-facing rollers, but not the
        // south-facing one beside them.
        assertTrue(adapter.write(target, "active", GraphValue.bool(false)));
        assertTrue(target.filtering.getFilter().isEmpty());
        assertFalse(adapter.read(target, "active").asBoolean());
        for (int i = 0; i < 3; i++) assertTrue(rollers.get(i).getPersistentData().contains(paused, Tag.TAG_COMPOUND));
        assertFalse(rollers.get(3).getPersistentData().contains(paused, Tag.TAG_COMPOUND), "a roller of another state is not in the row");
        // A neighbour keeps its filter, so it still reads as active.
        assertTrue(adapter.read(rollers.get(0), "active").asBoolean());

        // Resuming brings gravel back to the target and removes the key from every roller in the
        // row.
        assertTrue(adapter.write(target, "active", GraphValue.bool(true)));
        assertEquals(gravel, target.filtering.getFilter().getItem());
        for (int i = 0; i < 3; i++) assertFalse(rollers.get(i).getPersistentData().contains(paused, Tag.TAG_COMPOUND));
        // Resuming a roller that is not paused does nothing.
        assertFalse(adapter.write(target, "active", GraphValue.bool(true)));
    }

    @Test
    void thrusterPowerPortsDriveTheThrottleInPeripheralMode() {
        ServerLevel level = level();
        // Thruster whose mode, power and thrustUpdates fields the test reads directly.
        ThrusterBlockEntity thruster = new ThrusterBlockEntity(new BlockPos(0, 64, 0));
        level.setBlock(thruster.getBlockPos(), ThrusterBlockEntity.BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlockEntity(thruster);
        PropulsionThrusterDataAdapter adapter = new PropulsionThrusterDataAdapter();

        List<String> ports = adapter.ports(thruster).stream().map(BlockEntityDataPort::id).toList();
        assertTrue(ports.contains("power") && ports.contains("current_thrust"));
        assertFalse(ports.contains("vector_angle_x"), "no vector ports without vectoring");
        // A block entity that is not a thruster gets no ports.
        assertTrue(adapter.ports(new BlockEntity(TYPE, BlockPos.ZERO, PLAIN.defaultBlockState())).isEmpty());

        // Power 7.5 on a 0 to 15 scale becomes 0.5 on the thruster, since 7.5 / 15 = 0.5. The
        // write also switches the thruster to peripheral mode and makes one thrust update.
        assertTrue(adapter.write(thruster, "power", GraphValue.number(7.5)));
        assertEquals(ThrusterBlockEntity.ControlMode.PERIPHERAL, thruster.mode);
        assertEquals(0.5f, thruster.power);
        assertEquals(1, thruster.thrustUpdates);
        // Reading power maps the stored 0.5 back to 7.5.
        assertEquals(7.5, adapter.read(thruster, "power").asNumber(), 1e-6);
        assertEquals(200.0, adapter.read(thruster, "current_thrust").asNumber(), 1e-6);
        // Non-finite numbers and ports the thruster lacks are refused.
        assertFalse(adapter.write(thruster, "throttle", GraphValue.number(Double.NaN)));
        assertFalse(adapter.write(thruster, "vector_angle_x", GraphValue.number(10)));
        // Still one update, so the refused writes left the thruster untouched.
        assertEquals(1, thruster.thrustUpdates);
    }

    @Test
    void numismaticsTotalPriceSplitsOverCoinsAndFreezesDuringATransaction() {
        ServerLevel level = level();
        // Vendor with a price per coin type and a transaction field.
        VendorBlockEntity vendor = new VendorBlockEntity(new BlockPos(0, 64, 0));
        level.setBlock(vendor.getBlockPos(), VendorBlockEntity.BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlockEntity(vendor);
        NumismaticsDataAdapter adapter = new NumismaticsDataAdapter();
        // Only vendors are supported; a plain block entity is not.
        assertTrue(adapter.supports(vendor));
        assertFalse(adapter.supports(new BlockEntity(TYPE, BlockPos.ZERO, PLAIN.defaultBlockState())));
        assertTrue(adapter.ports(vendor).stream().map(BlockEntityDataPort::id).toList().containsAll(List.of("price", "price_cog", "cash_spur")));

        // 150 = 2 cogs (64) + 2 bevels (8) + 6 spurs (1).
        assertTrue(adapter.write(vendor, "price", GraphValue.number(150)));
        assertEquals(2, vendor.getPrice(VendorBlockEntity.Coin.COG));
        assertEquals(2, vendor.getPrice(VendorBlockEntity.Coin.BEVEL));
        assertEquals(6, vendor.getPrice(VendorBlockEntity.Coin.SPUR));
        // Reading price sums the coin counts back: 2 × 64 + 2 × 8 + 6 × 1 = 150.
        assertEquals(150, adapter.read(vendor, "price").asNumber());
        // A single-coin port reads that coin's count, here the 2 bevels.
        assertEquals(2, adapter.read(vendor, "price_bevel").asNumber());
        // Prices are whole numbers, and frozen while a transaction runs.
        assertFalse(adapter.write(vendor, "price", GraphValue.number(2.5)));
        // Any non-null transaction freezes prices: the cog write fails and the count stays at 2.
        vendor.transaction = new Object();
        assertFalse(adapter.write(vendor, "price_cog", GraphValue.number(1)));
        assertEquals(2, vendor.getPrice(VendorBlockEntity.Coin.COG));
    }

    @Test
    void controlPanelAdapterNeedsTheConsoleApi() {
        // The panel classes are reached only by reflection; without them the adapter cannot be built.
        IllegalStateException error = assertThrows(IllegalStateException.class, ControlPanelDataAdapter::new);
        // The reason is carried in the exception message.
        assertTrue(error.getMessage().contains("console API is unavailable"));
    }
}
