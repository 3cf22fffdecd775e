/*
 * Tests a group of library jobs by calling each one directly and asserting its results:
 * storage-network revisions on chunk unloads, docking shaft geometry, pooled fluid tanks, energy
 * moves, dye costs of colour presets, the ComputerCraft peripheral hub, Markdown parsing and small
 * GUI controls. Each test builds its own fixtures, but the storage-network revision is static
 * state read through the event bus, so that test compares values before and after instead of
 * absolute ones. The nested Peripheral and Computer fakes record attach, detach and queued events
 * so the hub test can check what each computer was told. The find helper walks parsed Markdown
 * trees for the document test.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.client.tablet.FluidGaugeLayout;
import com.solraro.gadgetsandgizmos.lib.client.ui.CompactCheckbox;
import com.solraro.gadgetsandgizmos.lib.client.ui.GuiDropdownControl;
import com.solraro.gadgetsandgizmos.lib.client.ui.ShortcutsModal;
import com.solraro.gadgetsandgizmos.lib.color.ColorEffectPreset;
import com.solraro.gadgetsandgizmos.lib.color.ColorEffectPreset.Mode;
import com.solraro.gadgetsandgizmos.lib.color.ColorEffectPreset.Stop;
import com.solraro.gadgetsandgizmos.lib.color.DyeColorRecipe;
import com.solraro.gadgetsandgizmos.lib.compat.computercraft.ComputerCraftPeripheralHub;
import com.solraro.gadgetsandgizmos.lib.documentation.MarkdownDocument;
import com.solraro.gadgetsandgizmos.lib.inventory.CombinedFluidTank;
import com.solraro.gadgetsandgizmos.lib.inventory.ContainerStorageNetworks;
import com.solraro.gadgetsandgizmos.lib.inventory.SharedCapacityFluidTank;
import com.solraro.gadgetsandgizmos.lib.navigation.DockingApproachAxis;
import com.solraro.gadgetsandgizmos.lib.navigation.DockingApproachPath;
import com.solraro.gadgetsandgizmos.lib.navigation.DockingDeparturePlan;
import com.solraro.gadgetsandgizmos.lib.power.EnergyTransfer;
import dan200.computercraft.api.filesystem.Mount;
import dan200.computercraft.api.filesystem.WritableMount;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.WorkMonitor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;
import org.junit.jupiter.api.Test;

/** The jobs of library part 003 that no other test class takes: storage, power, colour, ComputerCraft, documents, GUI kit. */
class Part003JobsTest {

    @Test
    void storageNetworksRebuildAfterAServerChunkUnloadsButNotAClientOne() throws Exception {
        Host host = Host.join(Dist.DEDICATED_SERVER);
        Level server = host.startServer().overworld();
        // The revision is static and may already have moved in other tests, so only its growth
        // between reads is checked.
        long before = ContainerStorageNetworks.revision();
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(new LevelChunk(server, new ChunkPos(3, 3))));
        long unloaded = ContainerStorageNetworks.revision();
        assertTrue(unloaded > before);
        // Same chunk position as before but a client level, so a matching revision shows the
        // listener tells the two apart by level and not by position.
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(new LevelChunk(new ClientLevel(Level.OVERWORLD), new ChunkPos(3, 3))));
        assertEquals(unloaded, ContainerStorageNetworks.revision());
    }

    @Test
    void dockingShaftsClampTheirLengthAndDeparturesBackOutAlongThem() {
        Vec3 tip = new Vec3(0, 64, 0);
        // A length of 500 is above the cap and should come back as MAX_DISTANCE; the direction (0,
        // 0, -4) is not of unit length, yet points later land at whole-block distances along -z.
        DockingApproachAxis axis = new DockingApproachAxis(tip, new Vec3(0, 0, -4), 500);
        assertEquals(DockingApproachAxis.MAX_DISTANCE, axis.distance());
        // A NaN length falls back to 10 and a tiny one (0.2) is raised to the one-block minimum.
        assertEquals(10.0, new DockingApproachAxis(tip, new Vec3(1, 0, 0), Double.NaN).distance());
        assertEquals(1.0, new DockingApproachAxis(tip, new Vec3(1, 0, 0), 0.2).distance());
        // Points are kept between one block out and the far end.
        assertEquals(new Vec3(0, 64, -1), axis.constrain(new Vec3(3, 70, 5)));
        assertEquals(new Vec3(0, 64, -256), axis.constrain(new Vec3(0, 64, -900)));
        // A 0.02 sideways offset still counts as inside, while the tip itself is under the
        // one-block minimum.
        assertTrue(axis.contains(new Vec3(0.02, 64, -40)));
        assertFalse(axis.contains(tip));
        // The box starts 2 blocks to the side of the shaft at z -20, so a margin of 0 misses it, 2
        // reaches it, and NaN is treated as no overlap.
        AABB beside = new AABB(2, 63, -20, 3, 65, -19);
        assertFalse(axis.overlapsHull(List.of(beside), 0.0));
        assertTrue(axis.overlapsHull(List.of(beside), 2.0));
        assertFalse(axis.overlapsHull(List.of(beside), Double.NaN));

        // With no lanes to join, the departure backs out to the arrival's distance along the shaft.
        DockingDeparturePlan plan = DockingDeparturePlan.create(DockingApproachPath.DEFAULT, tip, new Vec3(0, 0, -1), new Vec3(0, 1, 0), new Vec3(5, 64, -30));
        assertEquals(new Vec3(0, 64, -30), plan.clearancePoint());
        assertTrue(plan.exitControls().isEmpty());
        // (0, 64, -20) is still 10 blocks short; (0.2, 64, -29.7) is about 0.36 from the clearance
        // point, within 0.5; (2, 64, -40) overshoots by 10.
        assertFalse(plan.backoutReached(new Vec3(0, 64, -20), 0.5));
        assertTrue(plan.backoutReached(new Vec3(0.2, 64, -29.7), 0.5));
        assertFalse(plan.backoutReached(new Vec3(2, 64, -40), 0.5));
    }

    @Test
    void combinedTanksShareTheMembersFreeSpaceAndMergeTheirFluids() {
        SharedCapacityFluidTank first = new SharedCapacityFluidTank(1000, stack -> { });
        SharedCapacityFluidTank second = new SharedCapacityFluidTank(1000, stack -> { });
        // The members come from a supplier, so the combined view reflects whatever list it returns
        // when called.
        CombinedFluidTank combined = new CombinedFluidTank(() -> List.of(first, second));

        // 1500 water fills the first member's 1000 and puts the remaining 500 in the second, in
        // list order.
        assertEquals(1500, combined.fill(new FluidStack(Fluids.WATER, 1500), FluidAction.EXECUTE));
        assertEquals(1000, first.getFluidAmount());
        assertEquals(500, second.getFluidAmount());
        // One entry per fluid across the members; other fluids only get the space left.
        assertEquals(1, combined.getTanks());
        assertEquals(1500, combined.getFluidInTank(0).getAmount());
        // Only 2000 − 1500 = 500 of the 800 lava fits, and it lands in the second member next to
        // its water.
        assertEquals(500, combined.fill(new FluidStack(Fluids.LAVA, 800), FluidAction.EXECUTE));
        assertEquals(2, second.getTanks());
        // The second member's lava slot reports a capacity of 500, which together with the first
        // member's 1000 makes 1500.
        assertEquals(1500, second.getTankCapacity(1) + first.getFluidAmount());
        assertEquals(0, combined.fill(new FluidStack(Fluids.WATER, 1), FluidAction.SIMULATE));

        // Water was filled first, so it is combined entry 0 and lava is entry 1; after draining
        // 200 lava, 300 remain and space is 2000 − 1500 − 300 = 200.
        FluidStack lava = combined.drain(new FluidStack(Fluids.LAVA, 200), FluidAction.EXECUTE);
        assertEquals(200, lava.getAmount());
        assertTrue(lava.getFluid() == Fluids.LAVA);
        assertEquals(300, combined.getFluidInTank(1).getAmount());
        assertEquals(200, combined.getSpace());
    }

    @Test
    void energyMovesWhatTheTargetTakesAndRoutesRefuseTwoWayPairs() {
        // NeoForge's EnergyStorage takes capacity, max receive, max extract, then the starting
        // energy.
        EnergyStorage cell = new EnergyStorage(1000, 1000, 1000, 800);
        EnergyStorage machine = new EnergyStorage(500, 300, 0, 0);
        // The machine accepts at most 300 per call, so 300 leaves the cell (800 → 500); the
        // machine cannot extract, so the reverse moves 0.
        assertEquals(300, EnergyTransfer.transfer(cell, machine));
        assertEquals(500, cell.getEnergyStored());
        assertEquals(0, EnergyTransfer.transfer(machine, cell));

        // Balancing evens the fill ratio, never beyond the allowed amount.
        EnergyStorage empty = new EnergyStorage(1000, 1000, 1000, 0);
        // Cell 500 and empty 0 are capped at 100, leaving 400 and 100; the next call evens them at
        // 250 each by moving 150, below the 1000 allowed.
        assertEquals(100, EnergyTransfer.balance(cell, empty, 100));
        assertEquals(150, EnergyTransfer.balance(cell, empty, 1000));
        assertEquals(250, cell.getEnergyStored());
        assertEquals(250, empty.getEnergyStored());

        // route never moves between two storages that both give and take; transfer does.
        assertEquals(0, EnergyTransfer.route(List.of(cell), List.of(empty)));
        assertFalse(EnergyTransfer.canRoute(cell, empty));
        EnergyStorage lamp = new EnergyStorage(100, 100, 0, 0);
        // The repeated cell and the empty-to-empty pair add nothing; only the one-way lamp takes
        // energy, and its 100 capacity limits the total.
        assertEquals(100, EnergyTransfer.route(List.of(cell, cell, empty), List.of(empty, lamp)));
        assertEquals(100, lamp.getEnergyStored());
        // The 150 moved is all the cell still holds (250 − 100), so route must have drawn the
        // lamp's 100 from the cell.
        assertEquals(150, EnergyTransfer.transfer(List.of(cell), List.of(empty)));
    }

    @Test
    void dyeCostsCountEachStopColourOnceAndChargeOnlyWhatTheNextPresetAdds() {
        ColorEffectPreset red = new ColorEffectPreset(Mode.SOLID, 0xFF0000, ColorEffectPreset.DEFAULT_STOPS);
        // Red appears at two stops but is counted once, so the recipe is one red and one white,
        // total 2.
        ColorEffectPreset gradient = new ColorEffectPreset(Mode.GRADIENT, 0,
                List.of(new Stop(0f, 0xFF0000), new Stop(0.5f, 0xFFFFFF), new Stop(1f, 0xFF0000)), false, true);
        int[] cost = DyeColorRecipe.recipe(gradient);
        assertEquals(1, cost[DyeColor.RED.getId()]);
        assertEquals(1, cost[DyeColor.WHITE.getId()]);
        assertEquals(2, java.util.Arrays.stream(cost).sum());
        // Going from solid red adds only the white, since red is already paid for.
        int[] more = DyeColorRecipe.additional(red, gradient);
        assertEquals(0, more[DyeColor.RED.getId()]);
        assertEquals(1, more[DyeColor.WHITE.getId()]);
        assertEquals(1, DyeColorRecipe.additionalGlowInkSacs(red, gradient));
        assertEquals(0, DyeColorRecipe.additionalGlowInkSacs(gradient, gradient));
        assertEquals(0, java.util.Arrays.stream(DyeColorRecipe.recipe(ColorEffectPreset.DEFAULT)).sum());
        // A colour no dye shows is the nearest mix of two dyes, in lowest terms.
        int[] dark = DyeColorRecipe.recipe(red.withColor(0x800000));
        assertEquals(1, dark[DyeColor.RED.getId()]);
        assertEquals(1, dark[DyeColor.BLACK.getId()]);
    }

    /** A peripheral of the given type that takes part in attach and detach. */
    private static final class Peripheral implements IPeripheral {
        final String type;
        /**
         * Attach and detach calls are recorded here so the test can check which computers the hub
         * forwarded.
         */
        final List<IComputerAccess> attached = new ArrayList<>();

        Peripheral(String type) {
            this.type = type;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public void attach(IComputerAccess computer) {
            attached.add(computer);
        }

        @Override
        public void detach(IComputerAccess computer) {
            attached.remove(computer);
        }

        @Override
        public boolean equals(IPeripheral other) {
            // Identity equality keeps the two "monitor" peripherals distinct.
            return other == this;
        }
    }

    /** A computer that records the events queued to it. */
    private static final class Computer implements IComputerAccess {
        final List<String> events = new ArrayList<>();

        public String mount(String desiredLocation, Mount mount, String driveName) { return desiredLocation; }
        public String mountWritable(String desiredLocation, WritableMount mount, String driveName) { return desiredLocation; }
        public void unmount(String location) { }
        public int getID() { return 1; }
        /**
         * Stores only the first argument, which is enough because these events carry the
         * peripheral name first.
         */
        public void queueEvent(String event, Object... arguments) { events.add(event + " " + arguments[0]); }
        public String getAttachmentName() { return "back"; }
        public Map<String, IPeripheral> getAvailablePeripherals() { return Map.of(); }
        public IPeripheral getAvailablePeripheral(String name) { return null; }
        public WorkMonitor getMainThreadMonitor() { return null; }
    }

    @Test
    void theHubNamesTargetsByTypeAndTellsComputersWhatCameAndWent() throws LuaException {
        Map<String, ComputerCraftPeripheralHub.Method> methods = Map.of("ping", (target, computer, context, args) -> MethodResult.of(true));
        Peripheral left = new Peripheral("monitor");
        Peripheral right = new Peripheral("monitor");
        // Alias "screen" is shared with the right target and "left" is a side name, so only "wall"
        // can name this target on its own.
        var leftTarget = new ComputerCraftPeripheralHub.Target("a", left, methods, Set.of("left", "screen", "wall"), Set.of());
        var rightTarget = new ComputerCraftPeripheralHub.Target("b", right, methods, Set.of("screen"), Set.of());
        // A target built without methods is expected to produce no attach event, so only two
        // events appear below.
        var silent = new ComputerCraftPeripheralHub.Target("c", new Peripheral("printer"), Map.of());
        List<ComputerCraftPeripheralHub.Target> targets = new ArrayList<>(List.of(leftTarget, rightTarget, silent));
        // The hub reads the mutable list through its supplier, so removing or adding targets later
        // shows up on the next refresh.
        ComputerCraftPeripheralHub hub = new ComputerCraftPeripheralHub("hub", () -> targets);
        Computer computer = new Computer();
        hub.attach(computer);
        hub.refresh(100);

        assertEquals(List.of("peripheral hub/monitor_0", "peripheral hub/monitor_1"), computer.events);
        assertEquals(1, left.attached.size());
        assertEquals(List.of("hub/monitor_0", "hub/monitor_1"), hub.getNamesRemote());
        // A shared alias and a side name name nothing; a unique alias does.
        assertEquals("hub/monitor_0", hub.peripheral("wall"));
        assertThrows(LuaException.class, () -> hub.peripheral("screen"));
        assertThrows(LuaException.class, () -> hub.peripheral("left"));

        targets.remove(leftTarget);
        // A target missing at 105 is not yet reported as gone, but it is at 110, so it is dropped
        // only after a gap of more than 5 and no more than 10 of these units.
        hub.refresh(105);
        assertEquals(2, computer.events.size());
        hub.refresh(110);
        assertEquals("peripheral_detach hub/monitor_0", computer.events.get(2));
        assertTrue(left.attached.isEmpty());
        // With the left target gone, "screen" becomes unique and resolves to the right one.
        assertEquals("hub/monitor_1", hub.peripheral("screen"));
        // A target that comes back keeps its id; the one that stayed is not attached again.
        targets.add(leftTarget);
        hub.refresh();
        // Only one new event follows the returning target, under its old name monitor_0, so the
        // right target was not announced again.
        assertEquals(List.of("peripheral hub/monitor_0"), computer.events.subList(3, computer.events.size()));
        hub.detach(computer);
        assertTrue(right.attached.isEmpty());
        assertFalse(hub.hasComputers());
    }

    /**
     * Pre-order depth-first search: a matching node is added before any matches among its
     * descendants, so nested tags are found too.
     */
    private static List<MarkdownDocument.Node> find(List<MarkdownDocument.Node> nodes, String tag) {
        List<MarkdownDocument.Node> found = new ArrayList<>();
        for (MarkdownDocument.Node node : nodes) {
            if (node.tag().equals(tag)) found.add(node);
            found.addAll(find(node.children(), tag));
        }
        return found;
    }

    @Test
    void markdownPagesBecomeNodeTreesWithoutActiveContent() {
        // The input mixes a script tag, a details block whose content is indented four spaces
        // (normally a code block) and a table with one body row.
        MarkdownDocument page = MarkdownDocument.parse("# Getting started\n\nSee <script>alert(1)</script>**this**.\n\n"
                + "<details><summary>More</summary>\n    *hidden*\n</details>\n\n| a | b |\n|---|---|\n| 1 | 2 |\n");
        MarkdownDocument.Node heading = find(page.nodes(), "h1").getFirst();
        assertEquals("getting-started", heading.attribute("id"));
        assertEquals("Getting started", heading.plainText());
        assertTrue(find(page.nodes(), "script").isEmpty());
        // The script element and its text are gone entirely, while the bold text is kept, giving
        // "See this.".
        assertEquals("See this.", find(page.nodes(), "p").getFirst().plainText());
        // Markdown inside a details block is rendered, not left as a code block.
        assertEquals("hidden", find(find(page.nodes(), "details"), "em").getFirst().plainText());
        // The two expected cells are the body row's; the header row's cells are not counted.
        assertEquals(2, find(page.nodes(), "td").size());

        // parseText treats HTML as literal text and turns the newline into a br node.
        MarkdownDocument text = MarkdownDocument.parseText("<b>bold</b>\nnext");
        assertTrue(find(text.nodes(), "b").isEmpty());
        assertEquals(1, find(text.nodes(), "br").size());
        // The br node adds nothing to plainText, so the two lines join without a space.
        assertEquals("<b>bold</b>next", find(text.nodes(), "p").getFirst().plainText());
        assertTrue(MarkdownDocument.parse(null).nodes().isEmpty());
    }

    @Test
    void guiKitControlsHandTheirInputOnAndTheModalKeepsEveryKey() {
        AtomicBoolean checked = new AtomicBoolean();
        // The checkbox reads and writes its state through the supplier and consumer, so the
        // AtomicBoolean holds the value.
        CompactCheckbox box = new CompactCheckbox(0, 0, 60, 10, Component.literal("Snap"), new Font(), checked::get, checked::set);
        box.onPress();
        assertTrue(box.selected());
        box.onPress();
        assertFalse(checked.get());

        // The query is trimmed and matched case-insensitively as a substring, keeping the original
        // order; a blank query keeps every option.
        assertEquals(List.of("Iron Plate", "plated door"), GuiDropdownControl.filterOptions(List.of("Iron Plate", "Gold", "plated door"), "  PLATE "));
        assertEquals(List.of("Gold"), GuiDropdownControl.filterOptions(List.of("Gold"), " "));
        assertEquals(List.of(), GuiDropdownControl.filterOptions(null, "x"));

        ShortcutsModal modal = new ShortcutsModal(Component.literal("Keys"), List.of(new ShortcutsModal.Shortcut("Ctrl+Z", Component.literal("Undo"))));
        AtomicBoolean closed = new AtomicBoolean();
        // 65 is GLFW's A key: it is consumed but does not close; 256 is GLFW's Escape key, which
        // runs the close callback.
        assertTrue(modal.keyPressed(65, () -> closed.set(true)));
        assertFalse(closed.get());
        assertTrue(modal.keyPressed(256, () -> closed.set(true)));
        assertTrue(closed.get());

        // Tablet fluid gauges split the filled part of the bar by each fluid's share.
        var water = new FluidGaugeLayout.FluidAmount(new FluidStack(Fluids.WATER, 1), 3);
        var lava = new FluidGaugeLayout.FluidAmount(new FluidStack(Fluids.LAVA, 1), 1);
        assertEquals(List.of(new FluidGaugeLayout.Segment(water, 0, 8), new FluidGaugeLayout.Segment(lava, 8, 2)),
                FluidGaugeLayout.segments(List.of(water, lava), 8, 20));
        // With capacity 2 the amounts overflow it, and the last segment still ends exactly at the
        // bar's width of 20.
        assertEquals(20, FluidGaugeLayout.segments(List.of(water, lava), 2, 20).getLast().offset()
                + FluidGaugeLayout.segments(List.of(water, lava), 2, 20).getLast().width());
        // 1 of 1000 would be 0.02 pixels, yet the segment is expected to be at least 1 pixel wide.
        assertEquals(1, FluidGaugeLayout.segments(List.of(lava), 1000, 20).getFirst().width());
    }
}
