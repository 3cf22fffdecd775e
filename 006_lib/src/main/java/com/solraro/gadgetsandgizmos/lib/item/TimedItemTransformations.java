/*
 * Converts TimedTransformingItem stacks on the server, either when their timer runs out or at once
 * on contact with a fluid, wherever the stacks are held: item handlers, containers, entities or
 * dropped items. The observe and track methods record holders in weak maps. On every server tick,
 * onServerTick ticks each recorded handler and active container against overworld game time, and
 * drops any that no longer hold a timed item. Every 20 ticks it also rescans all tracked
 * containers and reactivates those that again hold timed items. register must run once to hook the
 * tick, entity-join and server-stopped listeners, and the last of these empties all three maps.
 */
package com.solraro.gadgetsandgizmos.lib.item;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

public final class TimedItemTransformations {
    /**
     * Used as a weak set: a handler leaves when tick reports no timed items left, or when it is
     * garbage collected.
     */
    private static final Map<IItemHandlerModifiable, Boolean> HANDLERS = new WeakHashMap<>();
    /**
     * Every tracked container, with the level that isAvailable checks against. Entries stay until
     * garbage collection or server stop, so the 20-tick rescan can find them again.
     */
    private static final Map<Container, Level> CONTAINERS = new WeakHashMap<>();
    /**
     * The containers from CONTAINERS that are ticked on every server tick rather than only at the
     * rescan.
     */
    private static final Map<Container, Boolean> ACTIVE_CONTAINERS = new WeakHashMap<>();

    private TimedItemTransformations() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(TimedItemTransformations::onServerTick);
        NeoForge.EVENT_BUS.addListener(TimedItemTransformations::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(TimedItemTransformations::onServerStopped);
    }

    /**
     * Prefers overworld time so deadlines stamped in any dimension are compared on one clock. It
     * falls back to the level's own time when there is no server or overworld.
     */
    public static long gameTime(Level level) {
        MinecraftServer server = level.getServer();
        return server != null && server.overworld() != null ? server.overworld().getGameTime() : level.getGameTime();
    }

    public static ItemStack transform(ItemStack stack, Level level) {
        if (level.isClientSide || stack.isEmpty())
            return stack;
        return transform(stack, gameTime(level));
    }

    public static ItemStack transform(ItemStack stack, long now) {
        return !stack.isEmpty() && stack.getItem() instanceof TimedTransformingItem item ? item.transform(stack, now) : stack;
    }

    /**
     * Checks each block the deflated box overlaps, first for world fluid and then for water or
     * lava cauldron interiors, and returns the first fluid conversion that changes the stack. If
     * none applies, it falls back to the timed transform.
     */
    public static ItemStack transform(ItemStack stack, Level level, AABB bounds) {
        if (level.isClientSide || stack.isEmpty() || !(stack.getItem() instanceof TimedTransformingItem item))
            return stack;
        // Shrink slightly so merely touching a neighbouring block does not count as contact.
        AABB contact = bounds.deflate(0.0001D);
        for (BlockPos p : BlockPos.betweenClosed(
                Mth.floor(contact.minX), Mth.floor(contact.minY), Mth.floor(contact.minZ),
                Mth.floor(contact.maxX), Mth.floor(contact.maxY), Mth.floor(contact.maxZ))) {
            if (!level.hasChunkAt(p))
                continue;
            FluidState fluid = level.getFluidState(p);
            // The fluid counts only if its surface is above the bottom of the box: with fluid
            // height 0.5 in the block at y 64, contact.minY must be below 64.5.
            if (!fluid.isEmpty() && contact.minY < p.getY() + fluid.getHeight(level, p)) {
                ItemStack converted = item.transformInFluid(stack, fluid.getType());
                if (converted != stack)
                    return converted;
            }
            BlockState state = level.getBlockState(p);
            FlowingFluid cauldronFluid;
            double height;
            if (state.is(Blocks.WATER_CAULDRON)) {
                cauldronFluid = Fluids.WATER;
                // A level 1 cauldron gives (6 + 3) / 16 = 0.5625. Level 3 gives 15 / 16 = 0.9375,
                // the same height used for lava.
                height = (6D + state.getValue(LayeredCauldronBlock.LEVEL) * 3D) / 16D;
            } else if (state.is(Blocks.LAVA_CAULDRON)) {
                cauldronFluid = Fluids.LAVA;
                height = 0.9375D;
            } else
                continue;
            // Interior of the cauldron: inset 2/16 from each side, with its floor 4/16 above the
            // block base.
            AABB inside = new AABB(p.getX() + 0.125D, p.getY() + 0.25D, p.getZ() + 0.125D, p.getX() + 0.875D,
                    p.getY() + height, p.getZ() + 0.875D);
            if (contact.intersects(inside)) {
                ItemStack converted = item.transformInFluid(stack, cauldronFluid);
                if (converted != stack)
                    return converted;
            }
        }
        return item.transform(stack, gameTime(level));
    }

    /**
     * Empty tanks are skipped and the first converting tank wins. The same instance is returned
     * when nothing applies, so callers compare by identity.
     */
    public static ItemStack transformInFluids(ItemStack stack, IFluidHandler fluids) {
        if (stack.isEmpty() || !(stack.getItem() instanceof TimedTransformingItem item))
            return stack;
        for (int tank = 0; tank < fluids.getTanks(); tank++) {
            FluidStack fluid = fluids.getFluidInTank(tank);
            if (!fluid.isEmpty()) {
                ItemStack converted = item.transformInFluid(stack, fluid.getFluid());
                if (converted != stack)
                    return converted;
            }
        }
        return stack;
    }

    /**
     * Only slots whose stack instance changed are written back; returns whether any were.
     */
    public static boolean transformInFluids(IItemHandlerModifiable items, IFluidHandler fluids) {
        boolean changed = false;
        for (int slot = 0; slot < items.getSlots(); slot++) {
            ItemStack stack = items.getStackInSlot(slot);
            ItemStack converted = transformInFluids(stack, fluids);
            if (converted != stack) {
                items.setStackInSlot(slot, converted);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * True only when the stack had no deadline and one was just stamped onto it in place.
     */
    public static boolean beginTransformation(ItemStack stack, Level level) {
        return !level.isClientSide && !stack.isEmpty() && stack.getItem() instanceof TimedTransformingItem item
                && item.beginTransformation(stack, gameTime(level));
    }

    /**
     * Ignored off the server thread. The handler is recorded even when the stack already has a
     * deadline, so ticking continues. The slot is rewritten only when a deadline was newly
     * stamped, so the handler registers the in-place change.
     */
    public static void observe(IItemHandlerModifiable handler, int slot, ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof TimedTransformingItem item))
            return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.isSameThread())
            return;
        HANDLERS.put(handler, Boolean.TRUE);
        if (server.overworld() == null)
            return;
        if (item.beginTransformation(stack, server.overworld().getGameTime()))
            handler.setStackInSlot(slot, stack);
    }

    /**
     * Null or client levels are ignored; a later call replaces the stored level.
     */
    public static void track(Container container, @Nullable Level level) {
        if (level == null || level.isClientSide)
            return;
        CONTAINERS.put(container, level);
    }

    /**
     * The level is resolved in this order: the block entity's level, the entity's level, a
     * previously tracked level, and finally the overworld.
     */
    public static void observe(Container container, ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof TimedTransformingItem item))
            return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.isSameThread() || server.overworld() == null)
            return;
        Level level = container instanceof BlockEntity be && be.getLevel() != null ? be.getLevel()
                : container instanceof Entity entity ? entity.level()
                : CONTAINERS.getOrDefault(container, server.overworld());
        track(container, level);
        ACTIVE_CONTAINERS.put(container, Boolean.TRUE);
        if (item.beginTransformation(stack, server.overworld().getGameTime()))
            container.setChanged();
    }

    /**
     * Returns true while any slot still holds a timed item, which keeps the handler in HANDLERS.
     */
    public static boolean tick(IItemHandlerModifiable handler, long now) {
        boolean waiting = false;
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            ItemStack converted = transform(stack, now);
            if (converted != stack)
                handler.setStackInSlot(slot, converted);
            waiting |= !converted.isEmpty() && converted.getItem() instanceof TimedTransformingItem;
        }
        return waiting;
    }

    /**
     * Stamps deadlines itself because the rescan can reach items that were never observed. The
     * container is marked changed whenever a stamp or conversion happens.
     */
    public static boolean tick(Container container, long now) {
        // Containers whose loot has not been generated yet are left alone.
        if (container instanceof RandomizableContainer randomizable && randomizable.getLootTable() != null)
            return false;
        if (container instanceof ContainerEntity containerEntity && containerEntity.getLootTable() != null)
            return false;
        boolean waiting = false;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            // The stamp mutates the stack in place, so starting alone still needs setItem and
            // setChanged.
            boolean starting = !stack.isEmpty() && stack.getItem() instanceof TimedTransformingItem item
                    && item.beginTransformation(stack, now);
            ItemStack converted = transform(stack, now);
            if (starting || converted != stack) {
                container.setItem(slot, converted);
                container.setChanged();
            }
            waiting |= !converted.isEmpty() && converted.getItem() instanceof TimedTransformingItem;
        }
        return waiting;
    }

    /**
     * Iterates over snapshot copies so removing entries during the loop does not throw
     * ConcurrentModificationException.
     */
    private static void onServerTick(ServerTickEvent.Post evt) {
        long now = evt.getServer().overworld().getGameTime();
        for (IItemHandlerModifiable h : new ArrayList<>(HANDLERS.keySet()))
            if (!tick(h, now))
                HANDLERS.remove(h);
        for (Container container : new ArrayList<>(ACTIVE_CONTAINERS.keySet()))
            if (!isAvailable(container, CONTAINERS.get(container)) || !tick(container, now))
                ACTIVE_CONTAINERS.remove(container);
        // Rescan only on multiples of 20: at now 40 it runs, at now 41 it returns.
        if (now % 20L != 0L)
            return;
        for (Container container : new ArrayList<>(CONTAINERS.keySet())) {
            // Active containers were already ticked above during this tick.
            if (ACTIVE_CONTAINERS.containsKey(container))
                continue;
            Level level = CONTAINERS.get(container);
            if (isAvailable(container, level) && tick(container, now))
                ACTIVE_CONTAINERS.put(container, Boolean.TRUE);
        }
    }

    /**
     * A null level means the container was never tracked. A removed or unloaded block entity, or a
     * removed entity, is unavailable; any other container counts as available.
     */
    private static boolean isAvailable(Container container, Level level) {
        if (level == null)
            return false;
        if (container instanceof BlockEntity be && (be.isRemoved() || !level.hasChunkAt(be.getBlockPos())))
            return false;
        return !(container instanceof Entity entity) || !entity.isRemoved();
    }

    /**
     * Entities that are containers get tracked on joining a level, so the rescan can find timed
     * items in them even if none were observed.
     */
    private static void onEntityJoin(EntityJoinLevelEvent evt) {
        if (evt.getEntity() instanceof Container container)
            track(container, evt.getLevel());
    }

    private static void onServerStopped(ServerStoppedEvent evt) {
        HANDLERS.clear();
        CONTAINERS.clear();
        ACTIVE_CONTAINERS.clear();
    }
}
