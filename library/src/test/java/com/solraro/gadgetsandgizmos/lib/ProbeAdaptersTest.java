/*
 * Checks three probe adapters that expose block-entity or storage data as named graph ports.
 * PowerGridDataAdapter runs against a SwitchBlockEntity placed in a new server level.
 * FluidStorageData runs against a FluidTank wired in through suppliers and a selection callback.
 * CreateDisplayLinkDataAdapter is read before and after DisplayLinkData.capture. Each test reads
 * ports, makes writes, and checks that refused writes return false and unknown reads return null.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.solraro.gadgetsandgizmos.lib.display.DisplayLinkData;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.probe.BlockEntityDataPort;
import com.solraro.gadgetsandgizmos.lib.probe.CreateDisplayLinkDataAdapter;
import com.solraro.gadgetsandgizmos.lib.probe.PowerGridDataAdapter;
import com.solraro.gadgetsandgizmos.lib.probe.FluidStorageData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import org.junit.jupiter.api.Test;
import org.patryk3211.powergrid.testdouble.SwitchBlockEntity;

/** Graph probes: PowerGrid block entities read and written by reflection, and display link text. */
class ProbeAdaptersTest {
    /**
     * A type listing the switch block lets the tests build a bare BlockEntity that the PowerGrid
     * adapter must reject, and gives the display link a type.
     */
    private static final BlockEntityType<BlockEntity> TYPE = new BlockEntityType<>((pos, state) -> null, Set.of(SwitchBlockEntity.BLOCK));

    @Test
    void powerGridPortsFollowWhatTheBlockEntityOffers() {
        ServerLevel level = new MinecraftServer().overworld();
        SwitchBlockEntity sw = new SwitchBlockEntity(new BlockPos(0, 64, 0));
        // Both the block state and the block entity are placed, so the adapter sees the switch in
        // the level.
        level.setBlock(sw.getBlockPos(), SwitchBlockEntity.BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlockEntity(sw);
        PowerGridDataAdapter adapter = new PowerGridDataAdapter();
        assertTrue(adapter.supports(sw));
        assertFalse(adapter.supports(new BlockEntity(TYPE, BlockPos.ZERO, SwitchBlockEntity.BLOCK.defaultBlockState())));

        List<BlockEntityDataPort> ports = adapter.ports(sw);
        // Compared as a list, so the port order is part of what is checked.
        assertEquals(List.of("current", "sparking", "switch_state", "normally_closed"), ports.stream().map(BlockEntityDataPort::id).toList());
        assertEquals("boolean", adapter.port(sw, "sparking").type());
        assertFalse(adapter.port(sw, "current").access().canWrite());
        assertEquals(2.5, adapter.read(sw, "current").asNumber(), 1e-6);

        // Flipping normally-closed keeps the switch where it was: the state is written back after.
        assertTrue(adapter.write(sw, "normally_closed", GraphValue.bool(true)));
        assertTrue(sw.isNormallyClosed());
        assertFalse(adapter.read(sw, "switch_state").asBoolean());
        // One state write shows the switch position was written back once after the
        // normally-closed flag changed.
        assertEquals(1, sw.stateWrites);
        // Read-only and unknown ports refuse writes.
        assertFalse(adapter.write(sw, "current", GraphValue.number(1)));
        // There is no resistance port, so the write is refused.
        assertFalse(adapter.write(sw, "resistance", GraphValue.number(1)));
        // An unknown port reads as null, not as a zero value.
        assertNull(adapter.read(sw, "no_such_port"));
    }

    @Test
    void fluidStorageReportsLevelsAndTakesKnownFluidSelections() {
        Fluid oil = Host.fluid(FluidType.Properties.create().descriptionId("fluid.probe.oil"));
        // Registering the fluid under probe:oil lets ids in the writes below resolve to it.
        BuiltInRegistries.FLUID.register(ResourceLocation.fromNamespaceAndPath("probe", "oil"), oil);
        FluidTank tank = new FluidTank(1000);
        tank.fill(new FluidStack(oil, 500), IFluidHandler.FluidAction.EXECUTE);
        List<String> selected = new ArrayList<>();
        String[] pump = {""};
        long[] tick = {0};
        // Capacity comes from the 2000 supplier, not the tank's 1000. The fourth and fifth
        // suppliers give the current fuel and pump selections. The callback logs each new
        // selection, and the last supplier is the tick used to cache the stocked fluid scan.
        FluidStorageData data = new FluidStorageData(() -> tank, () -> 2000, List::of, () -> "", () -> pump[0],
            (fuel, id) -> selected.add((fuel ? "fuel=" : "pump=") + id), () -> tick[0]);
        assertEquals(500, data.readGraphValue("fluid_levels").member("probe:oil").asNumber());
        // 500 / 2000 = 0.25.
        assertEquals(0.25, data.readGraphValue("fluid_fill").asNumber(), 1e-9);
        // "Any" comes first, then each stocked fluid id.
        assertEquals(List.of("Any", "probe:oil"), data.graphWritableOptions().get("pump_fluid"));
        // Saved so a later check can see the schema revision change when the options change.
        long revision = data.graphDataSchemaRevision();

        // Surrounding spaces are trimmed before the id is matched.
        assertTrue(data.writeGraphValue("pump_fluid", GraphValue.string(" probe:oil ")));
        // "Any" is no filter, which the fuel selection already is: taken without a new selection.
        assertTrue(data.writeGraphValue("fuel_fluid", GraphValue.string("any")));
        assertEquals(List.of("pump=probe:oil"), selected);
        // Unknown ids, the empty fluid and non-text values are refused; so is a read-only port.
        assertFalse(data.writeGraphValue("pump_fluid", GraphValue.string("probe:tar")));
        // A number is not a fluid selection.
        assertFalse(data.writeGraphValue("pump_fluid", GraphValue.number(3)));
        // fluid_amount is read-only.
        assertFalse(data.writeGraphValue("fluid_amount", GraphValue.string("probe:oil")));
        // Stocked fluids are scanned once per tick: the drained oil is offered until the next one.
        tank.drain(500, IFluidHandler.FluidAction.EXECUTE);
        assertEquals(List.of("Any", "probe:oil"), data.graphWritableOptions().get("fuel_fluid"));
        // Advancing the tick forces a rescan, which drops the drained oil.
        tick[0]++;
        assertEquals(List.of("Any"), data.graphWritableOptions().get("fuel_fluid"));
        // The option list changed, so the schema revision moved.
        assertTrue(revision != data.graphDataSchemaRevision());
    }

    @Test
    void displayLinkPortsReadTheLastCapture() {
        ServerLevel level = new MinecraftServer().overworld();
        DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(TYPE, new BlockPos(3, 64, 3), SwitchBlockEntity.BLOCK.defaultBlockState());
        level.setBlockEntity(link);
        CreateDisplayLinkDataAdapter adapter = new CreateDisplayLinkDataAdapter();
        // Before any capture, the text is empty and the update tick is zero.
        assertEquals("", adapter.read(link, "display_text").asString());
        assertEquals(0, adapter.read(link, "updated_tick").asNumber());
        // Captures at tick 0 with two lines, which the text port joins with a newline.
        DisplayLinkData.capture(new DisplayLinkContext(level, link), 0, List.of(Component.literal("a"), Component.literal("b")));
        assertEquals("a\nb", adapter.read(link, "display_text").asString());
        assertEquals(2, adapter.read(link, "line_count").asNumber());
        // Compared as sets, so the port order is not checked here.
        assertEquals(Set.of("display_text", "display_lines", "line_count", "source_name", "source_type", "updated_tick"),
            Set.copyOf(adapter.ports(link).stream().map(BlockEntityDataPort::id).toList()));
    }
}
