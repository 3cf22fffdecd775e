/*
 * Checks that, once the "computercraft" mod counts as loaded, binding the optional subscribers and
 * posting common setup registers exactly one container data generic source with ComputerCraft. It
 * then pins the source's id and its main-thread Lua functions. Finally it reads item counts and
 * capacity from a placed two-slot crate. The mod entry exists only while subscribers are bound and
 * setup runs, and is removed afterwards unless it was already present, so later tests in the same
 * JVM see the loaded state they started with.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solraro.gadgetsandgizmos.lib.compat.computercraft.ContainerDataPeripheral;
import com.solraro.gadgetsandgizmos.lib.inventory.ContainerDataSource;
import com.solraro.gadgetsandgizmos.lib.inventory.LocalResourceStorage;
import com.solraro.gadgetsandgizmos.lib.inventory.ResourceRouting;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.impl.GenericSources;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalModules;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.items.ItemStackHandler;
import org.junit.jupiter.api.Test;

/** With ComputerCraft loaded, the library registers its container data functions as a generic source at common setup. */
class ComputerCraftSourcesTest {
    /**
     * A bare block to place the crate on; the block entity type below accepts only this block.
     */
    private static final Block CRATE = new Block(BlockBehaviour.Properties.of());
    /**
     * The factory returns null because crates are always constructed directly here and never
     * through the type.
     */
    private static final BlockEntityType<Crate> CRATE_TYPE = new BlockEntityType<>((pos, state) -> null, Set.of(CRATE));

    @Test
    void containerDataIsAGenericSourceReadingAFreshCapture() throws Exception {
        // The library's constructor binds the manifest's optional subscribers on its mod bus (as Host.join does);
        // this one needs ComputerCraft, so it is bound once that mod is loaded.
        boolean loaded = ModList.get().isLoaded("computercraft");
        // The container gets its own fresh bus, which nothing here posts to; it only has to make
        // the id report as loaded.
        ModList.get().add(new ModContainer("computercraft", BusBuilder.builder().markerType(IModBusEvent.class).build()));
        try {
            IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            OptionalModules.registerSubscribers(modBus, false);
            // Running the enqueued work performs anything common setup handlers deferred, so a
            // registration made that way exists before GenericSources is read below.
            modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
        } finally {
            // An entry that was present before the test is left in place.
            if (!loaded) ModList.get().remove("computercraft");
        }
        // Sources are selected by type, so other generic sources registered in the same JVM do not
        // affect the count.
        List<ContainerDataPeripheral> sources = GenericSources.sources().stream()
            .filter(ContainerDataPeripheral.class::isInstance).map(ContainerDataPeripheral.class::cast).toList();
        // A second registration of the peripheral, for example from binding twice, would make this
        // two.
        assertEquals(1, sources.size());
        ContainerDataPeripheral peripheral = sources.get(0);
        assertEquals("gadgetsngizmos:container_data", peripheral.id());
        // The set holds only public methods that are both annotated and marked mainThread, so one
        // of these four losing mainThread, or a new main-thread function, fails the comparison.
        assertEquals(Set.of("getData", "getItems", "getItemCount", "getItemCapacity"),
            java.util.Arrays.stream(ContainerDataPeripheral.class.getMethods()).filter(m -> m.isAnnotationPresent(LuaFunction.class))
                .filter(m -> m.getAnnotation(LuaFunction.class).mainThread()).map(java.lang.reflect.Method::getName).collect(java.util.stream.Collectors.toSet()));

        ServerLevel level = new MinecraftServer().overworld();
        Crate crate = new Crate(new BlockPos(0, 64, 0), CRATE.defaultBlockState());
        // The block goes in before its block entity, at the same position.
        level.setBlock(crate.getBlockPos(), CRATE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlockEntity(crate);
        // Slot 0 holds 5 of a fresh item and slot 1 is empty, so the count is 5.
        crate.items.setStackInSlot(0, new ItemStack(new Item(new Item.Properties()), 5));
        ContainerDataSource source = () -> List.of(crate);
        assertEquals(5, peripheral.getItemCount(source));
        // 198 is two slots at a limit of 99 each.
        assertEquals(2 * 99, peripheral.getItemCapacity(source));
        // Seven more of the same item go in after the source was built, and the count becomes 5 +
        // 7 = 12, so each call reads the crate's current slots.
        crate.items.setStackInSlot(1, new ItemStack(crate.items.getStackInSlot(0).getItem(), 7));
        assertEquals(12, peripheral.getItemCount(source));
    }

    /** A storage block whose resources are its own two slots. */
    private static final class Crate extends BlockEntity implements LocalResourceStorage {
        /**
         * Two slots; the pool below exposes this handler itself.
         */
        final ItemStackHandler items = new ItemStackHandler(2);

        Crate(BlockPos pos, BlockState state) {
            super(CRATE_TYPE, pos, state);
        }

        @Override
        public ResourceRouting.Pool localResources() {
            // Only the item list is filled and the other two lists are empty, so the crate exposes
            // items alone; each call builds a new pool around the same handler.
            return new ResourceRouting.Pool(List.of(items), List.of(), List.of());
        }
    }
}
