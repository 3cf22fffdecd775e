package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.inventory.FluidContainerTransfers;
import com.solraro.gadgetsandgizmos.lib.inventory.ItemSlotActions;
import com.solraro.gadgetsandgizmos.lib.inventory.ItemStackKey;
import com.solraro.gadgetsandgizmos.lib.inventory.ItemStackNbtSanitizer;
import com.solraro.gadgetsandgizmos.lib.inventory.ResourceBalancer;
import com.solraro.gadgetsandgizmos.lib.inventory.ResourceRouting;
import com.solraro.gadgetsandgizmos.lib.inventory.TransferItemStackHandler;
import com.solraro.gadgetsandgizmos.lib.inventory.TransferMeter;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemStackHandler;
import org.junit.jupiter.api.Test;

/** Item and fluid storage rules of the library: stack keys, saved-stack clean-up, bucket transfers, balancing. */
class InventoryRulesTest {
    private static final Item STONE = new Item(new Item.Properties());
    private static final Item DIRT = new Item(new Item.Properties());
    private static final Fluid OIL = new Fluid() {
        private final FluidType type = new FluidType(FluidType.Properties.create().descriptionId("fluid.test.oil"));

        @Override
        public Item getBucket() {
            return OIL_BUCKET;
        }

        @Override
        public FluidType getFluidType() {
            return type;
        }
    };
    private static final Item OIL_BUCKET = new BucketItem(OIL, new Item.Properties());

    @Test
    void stackKeysIgnoreCountButNotComponents() {
        ItemStack named = new ItemStack(STONE, 5);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Keystone"));
        ItemStackKey key = new ItemStackKey(new ItemStack(STONE, 3));
        assertEquals(key, new ItemStackKey(new ItemStack(STONE, 40)));
        assertEquals(key.hashCode(), new ItemStackKey(new ItemStack(STONE, 40)).hashCode());
        assertNotEquals(key, new ItemStackKey(named));
        assertNotEquals(key, new ItemStackKey(new ItemStack(DIRT)));
        assertEquals(1, key.stack().getCount());
    }

    @Test
    void savedStacksOfMissingItemsAreDroppedAtAnyDepth() {
        ResourceLocation known = ResourceLocation.fromNamespaceAndPath("test", "known_item");
        if (!BuiltInRegistries.ITEM.containsKey(known)) BuiltInRegistries.ITEM.register(known, new Item(new Item.Properties()));
        CompoundTag data = new CompoundTag();
        data.putString("id", "test:some_block_entity");
        ListTag items = new ListTag();
        items.add(stack("test:known_item", 0));
        items.add(stack("gone:removed_item", 1));
        items.add(stack("not a valid id", 2));
        data.put("Items", items);
        CompoundTag nested = new CompoundTag();
        nested.put("Held", stack("gone:removed_item", 0));
        nested.put("Kept", stack("test:known_item", 0));
        data.put("Nested", nested);

        CompoundTag clean = ItemStackNbtSanitizer.withoutUnavailableItems(data);
        assertEquals(1, clean.getList("Items", Tag.TAG_COMPOUND).size());
        assertEquals("test:known_item", clean.getList("Items", Tag.TAG_COMPOUND).getCompound(0).getString("id"));
        assertFalse(clean.getCompound("Nested").contains("Held"));
        assertTrue(clean.getCompound("Nested").contains("Kept"));
        // The block entity's own id has no count, so it is not a stack; the input is left as it was.
        assertEquals("test:some_block_entity", clean.getString("id"));
        assertEquals(3, data.getList("Items", Tag.TAG_COMPOUND).size());
    }

    private static CompoundTag stack(String id, int slot) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id);
        tag.putInt("count", 4);
        tag.putByte("Slot", (byte) slot);
        return tag;
    }

    @Test
    void bucketsFillAndEmptyOnlyWhole() {
        Player player = new Player(null, "tester");
        FluidTank tank = new FluidTank(1500);
        tank.fill(new FluidStack(OIL, 1200), net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);

        // One of three empty buckets is filled; the full one goes to the inventory.
        ItemStack left = FluidContainerTransfers.transferBucket(player, new ItemStack(Items.BUCKET, 3), tank);
        assertEquals(2, left.getCount());
        assertEquals(200, tank.getFluidAmount());
        assertSame(OIL_BUCKET, player.getInventory().getItem(0).getItem());
        // 200 mB is not a bucket: nothing happens.
        ItemStack same = new ItemStack(Items.BUCKET);
        assertSame(same, FluidContainerTransfers.transferBucket(player, same, tank));
        // A full bucket is poured only when the tank takes all 1000 mB: 1300 room, so it does.
        ItemStack poured = FluidContainerTransfers.transferBucket(player, new ItemStack(OIL_BUCKET), tank);
        assertSame(Items.BUCKET, poured.getItem());
        assertEquals(1200, tank.getFluidAmount());
        // Now only 300 mB of room: the bucket stays full.
        ItemStack full = new ItemStack(OIL_BUCKET);
        assertSame(full, FluidContainerTransfers.transferBucket(player, full, tank));
    }

    @Test
    void balancingSharesByCapacityWithinTheBudget() {
        ItemStackHandler big = new ItemStackHandler(2);
        ItemStackHandler small = new ItemStackHandler(1);
        big.setStackInSlot(0, new ItemStack(STONE, 60));
        big.setStackInSlot(1, new ItemStack(DIRT, 1));
        FluidTank full = new FluidTank(1000);
        FluidTank empty = new FluidTank(3000);
        full.fill(new FluidStack(OIL, 1000), net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
        List<ResourceRouting.Pool> pools = List.of(new ResourceRouting.Pool(List.of(big), List.of(full), List.of()),
            new ResourceRouting.Pool(List.of(small), List.of(empty), List.of()));

        ResourceBalancer.Result result = ResourceBalancer.balance(pools, stack -> stack.is(STONE), fluid -> true,
            new ResourceBalancer.Limits(20, 10_000, 0));
        // Stone: 60 over capacities 64 (one free slot; the dirt slot can't take stone) and 64: 30 each,
        // but the budget stops it at 20.
        assertEquals(20, result.items());
        assertEquals(40, big.getStackInSlot(0).getCount());
        assertEquals(20, small.getStackInSlot(0).getCount());
        assertEquals(1, big.getStackInSlot(1).getCount());
        // Oil: 1000 over capacities 1000 and 3000 gives 250 and 750.
        assertEquals(750, result.fluids());
        assertEquals(250, full.getFluidAmount());
        assertTrue(result.moved());
        assertEquals(2, result.changed().items().size());

        // Negative limits are zero and skip the type.
        assertFalse(ResourceBalancer.balance(pools, stack -> true, fluid -> true, new ResourceBalancer.Limits(-1, 0, 0)).moved());
    }

    @Test
    void slotActionsAndTransferMetersCountWhatChanged() {
        SimpleContainer container = new SimpleContainer(2);
        container.setItem(0, new ItemStack(STONE, 3));
        assertTrue(ItemSlotActions.apply(container, 0, 1, stack -> true, stack -> new ItemStack(DIRT)));
        assertEquals(2, container.getItem(0).getCount());
        assertSame(DIRT, container.getItem(1).getItem());
        // The output is taken now, and an action that returns two items is refused.
        assertFalse(ItemSlotActions.apply(container, 0, 1, stack -> true, stack -> new ItemStack(DIRT)));
        container.setItem(1, ItemStack.EMPTY);
        assertFalse(ItemSlotActions.apply(container, 0, 1, stack -> true, stack -> new ItemStack(DIRT, 2)));
        assertEquals(2, container.getItem(0).getCount());

        // 10 stone replaced by 4 dirt counts as 4 in and 10 out; only finished ticks are averaged.
        long[] tick = {100};
        TransferItemStackHandler handler = new TransferItemStackHandler(1, new TransferMeter(() -> tick[0]));
        handler.insertItem(0, new ItemStack(STONE, 10), false);
        handler.extractItem(0, 10, false);
        handler.insertItem(0, new ItemStack(DIRT, 4), false);
        assertEquals(TransferMeter.Rates.ZERO, handler.transferRates());
        tick[0]++;
        assertEquals(new TransferMeter.Rates(14 / 20.0, 10 / 20.0), handler.transferRates());
    }
}
