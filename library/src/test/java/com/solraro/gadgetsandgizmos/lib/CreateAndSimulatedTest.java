/*
 * Exercises the library's Create and Simulated compat helpers on a new server overworld per test.
 * The tests cover blaze burner fuel times from Create data maps, and how a steam engine expands to
 * its tank and the burners under it. They also cover the burner's one-item input, how display link
 * text is captured into a snapshot the link keeps, and the item, fluid and energy pool of a
 * docking connector. Every block entity is constructed directly with the shared type and placed
 * through place, which sets a block first so each entity sits on a real block.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.api.data.datamaps.BlazeBurnerFuel;
import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.simibubi.create.api.registry.CreateDataMaps;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.steamEngine.SteamEngineBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;
import com.solraro.gadgetsandgizmos.lib.compat.simulated.SimulatedConnectorStorage;
import com.solraro.gadgetsandgizmos.lib.create.CreateFuelConsumers;
import com.solraro.gadgetsandgizmos.lib.display.DisplayLinkData;
import com.solraro.gadgetsandgizmos.lib.inventory.ResourceRouting;
import dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.Test;

/** Create fuel feeding and display link capture, and the resources of a Simulated docking connector. */
class CreateAndSimulatedTest {
    /**
     * All block entities here use this one block and TYPE, whatever their class.
     */
    private static final Block BLOCK = new Block(BlockBehaviour.Properties.of());
    private static final BlockEntityType<BlockEntity> TYPE = new BlockEntityType<>((pos, state) -> null, Set.of(BLOCK));

    /**
     * Each call builds a new server, so tests do not share placed blocks.
     */
    private static ServerLevel level() {
        return new MinecraftServer().overworld();
    }

    /**
     * Returns the entity it was given so a construction and its placement fit in one expression.
     */
    private static <T extends BlockEntity> T place(ServerLevel level, T be) {
        level.setBlock(be.getBlockPos(), BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlockEntity(be);
        return be;
    }

    @Test
    void burnTimesPreferDataMapsOverTagsAndVanilla() {
        Item blazeCake = new Item(new Item.Properties());
        Item both = new Item(new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("test", "blaze_cake"), blazeCake);
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("test", "both_fuels"), both);
        // blaze_cake appears only in the superheated map, at 5000 ticks.
        CreateDataMaps.SUPERHEATED_BLAZE_BURNER_FUELS.put(ResourceLocation.fromNamespaceAndPath("test", "blaze_cake"), new BlazeBurnerFuel(5000));
        CreateDataMaps.REGULAR_BLAZE_BURNER_FUELS.put(ResourceLocation.fromNamespaceAndPath("test", "both_fuels"), new BlazeBurnerFuel(100));
        // both_fuels is in both maps, at 100 regular and 700 superheated; the expected 700 shows
        // the superheated entry wins.
        CreateDataMaps.SUPERHEATED_BLAZE_BURNER_FUELS.put(ResourceLocation.fromNamespaceAndPath("test", "both_fuels"), new BlazeBurnerFuel(700));
        assertEquals(5000, CreateFuelConsumers.burnTicks(new ItemStack(blazeCake)));
        assertEquals(700, CreateFuelConsumers.burnTicks(new ItemStack(both)));
        // Not in a data map, not tagged and no furnace fuel: nothing.
        assertEquals(0, CreateFuelConsumers.burnTicks(new ItemStack(new Item(new Item.Properties()))));
        // An empty stack also gives 0.
        assertEquals(0, CreateFuelConsumers.burnTicks(ItemStack.EMPTY));
    }

    @Test
    void steamEnginesExpandToTheirTankAndTheBurnersBelowIt() {
        ServerLevel level = level();
        BlockPos tankPos = new BlockPos(0, 10, 0);
        // The instance initializer sets width to 2, giving a tank two blocks across that covers x
        // 0..1 and z 0..1.
        FluidTankBlockEntity tank = place(level, new FluidTankBlockEntity(TYPE, tankPos, BLOCK.defaultBlockState()) {
            { width = 2; }
        });
        // At offset (1, -1, 1), one block under the tank's far corner, this burner is inside the
        // footprint.
        BlazeBurnerBlockEntity burner = place(level, new BlazeBurnerBlockEntity(TYPE, tankPos.offset(1, -1, 1), BLOCK.defaultBlockState()));
        // At x = 2 this burner lies past the tank's x range of 0..1.
        place(level, new BlazeBurnerBlockEntity(TYPE, tankPos.offset(2, -1, 0), BLOCK.defaultBlockState()));
        // The engine sits above the tank, but its tankPos is not set yet.
        SteamEngineBlockEntity engine = place(level, new SteamEngineBlockEntity(TYPE, tankPos.above(), BLOCK.defaultBlockState()));
        // Not mounted on a tank yet: nothing to feed.
        assertTrue(CreateFuelConsumers.expand(engine).isEmpty());
        // Setting tankPos is what ties the engine to the tank.
        engine.tankPos = tankPos;
        // The burner two blocks out is beyond the width-2 tank.
        assertEquals(List.of(tank, burner), CreateFuelConsumers.expand(engine));
        BlockEntity other = place(level, new BlockEntity(TYPE, new BlockPos(9, 9, 9), BLOCK.defaultBlockState()));
        // A block entity of no special kind expands to itself alone.
        assertEquals(List.of(other), CreateFuelConsumers.expand(other));

        // The burner input takes one item per insert and only on the server.
        var input = CreateFuelConsumers.burnerInput(burner);
        ItemStack coal = new ItemStack(new Item(new Item.Properties()), 16);
        // Offering 16 returns a remainder of 15, so one item was taken.
        assertEquals(15, input.insertItem(0, coal, false).getCount());
        // The offered stack still holds 16, so the input does not shrink the caller's stack.
        assertEquals(16, coal.getCount());
        // The accepted item is not held in slot 0 of the input.
        assertTrue(input.getStackInSlot(0).isEmpty());
        // Slot 1 accepts nothing and hands back the same stack instance.
        assertSame(coal, input.insertItem(1, coal, false));
    }

    @Test
    void displayLinksKeepTheirLastTransferredText() {
        ServerLevel level = level();
        DisplayLinkBlockEntity link = place(level, new DisplayLinkBlockEntity(TYPE, new BlockPos(0, 64, 0), BLOCK.defaultBlockState()));
        // The second position is the source side; the next line places a block there.
        link.target(new BlockPos(1, 64, 0), new BlockPos(-1, 64, 0));
        level.setBlock(link.getSourcePosition(), BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        DisplaySource source = new DisplaySource() {
            @Override
            public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
                return List.of();
            }
        };
        // Registering the source under test:clock is what gives the snapshot's sourceType of
        // "test:clock".
        CreateBuiltInRegistries.DISPLAY_SOURCE.register(ResourceLocation.fromNamespaceAndPath("test", "clock"), source);
        link.activeSource = source;
        DisplayLinkContext context = new DisplayLinkContext(level, link);

        // Before any capture, nothing is stored on the link.
        assertNull(DisplayLinkData.read(link));
        List<MutableComponent> lines = new ArrayList<>(Collections.nCopies(70, Component.literal("x".repeat(600))));
        lines.set(1, null);
        DisplayLinkData.Snapshot first = DisplayLinkData.capture(context, -3, lines);
        // The 70 lines are cut to 64.
        assertEquals(64, first.lines().size());
        // Each line is cut to 512 characters.
        assertEquals(512, first.lines().get(0).length());
        // A null line is stored as an empty string.
        assertEquals("", first.lines().get(1));
        // A negative target line, here -3, becomes 0.
        assertEquals(0, first.targetLine());
        assertEquals("test:clock", first.sourceType());
        DisplayLinkData.Snapshot second = DisplayLinkData.capture(context, 2, List.of(Component.literal("12:00")));
        // The id stays the same across captures of one link.
        assertEquals(first.id(), second.id());
        // The sequence counts captures, so the second capture is 2.
        assertEquals(2, second.sequence());
        // The link keeps the latest snapshot, which equals by value the one capture returned.
        assertEquals(second, DisplayLinkData.read(link));
        // lines gives only the latest capture's text.
        assertEquals(List.of("12:00"), DisplayLinkData.lines(link));
    }

    @Test
    void dockingConnectorResourcesAreOnePoolThatSyncsOnChange() {
        ServerLevel level = level();
        DockingConnectorBlockEntity connector = place(level, new DockingConnectorBlockEntity(TYPE, new BlockPos(0, 5, 0), BLOCK.defaultBlockState()));
        ResourceRouting.Pool pool = SimulatedConnectorStorage.localResources(connector);
        // A second call returns the same pool instance.
        assertSame(pool, SimulatedConnectorStorage.localResources(connector));
        // A block entity that is not a connector gets the shared EMPTY pool.
        assertSame(ResourceRouting.Pool.EMPTY, SimulatedConnectorStorage.localResources(place(level, new BlockEntity(TYPE, new BlockPos(1, 1, 1), BLOCK.defaultBlockState()))));

        var items = pool.items().get(0);
        Item pearl = new Item(new Item.Properties().stacksTo(16));
        // 20 pearls into a slot that stacks to 16: 16 are taken and 4 come back.
        assertEquals(4, items.insertItem(0, new ItemStack(pearl, 20), false).getCount());
        assertEquals(16, items.getStackInSlot(0).getCount());
        // Slot 1 accepts none, so all 20 come back.
        assertEquals(20, items.insertItem(1, new ItemStack(pearl, 20), false).getCount());

        Fluid oil = Host.fluid(FluidType.Properties.create().descriptionId("fluid.test.oil"));
        var fluids = pool.fluids().get(0);
        // 1500 are offered and 1000 taken, the tank's capacity.
        assertEquals(1000, fluids.fill(new FluidStack(oil, 1500), IFluidHandler.FluidAction.EXECUTE));
        assertEquals(1000, fluids.getFluidInTank(0).getAmount());
        // Draining 400 leaves 1000 - 400 = 600 in the connector's own tank field, so the handler
        // writes straight to it.
        assertEquals(400, fluids.drain(400, IFluidHandler.FluidAction.EXECUTE).getAmount());
        assertEquals(600, connector.tank.amount);

        // Without the battery mixin applied the battery exposes no buffer, so energy never moves.
        assertEquals(0, pool.energy().get(0).receiveEnergy(100, false));
    }
}
