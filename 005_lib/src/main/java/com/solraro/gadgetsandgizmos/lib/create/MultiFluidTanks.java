/*
 * Switches a Create fluid tank structure between its normal single-fluid inventory and a
 * SharedCapacityFluidTank that can hold several fluids, and keeps extra fluids from being lost
 * when the structure changes. enable and disable swap inventories through the
 * CreateFluidTankAccess accessors; ORIGINAL remembers any non-default inventory so that disable or
 * beforeRead can put it back. beforeRead makes the live inventory type match the saved NBT before
 * loading. beforeRemoveController drains every fluid but the first into a per-level PENDING stash,
 * and flush, which runs from tick, hands a proportional share back to the controllers of the
 * blocks that survived. tick also turns on shared mode when a registered requirement matches, and
 * sweeps leftover fluid from members into the controller.
 */
package com.solraro.gadgetsandgizmos.lib.create;

import com.solraro.gadgetsandgizmos.lib.inventory.IndependentFluidContainer;
import com.solraro.gadgetsandgizmos.lib.inventory.SharedCapacityFluidTank;
import com.solraro.gadgetsandgizmos.lib.mixin.CreateFluidTankAccess;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.foundation.fluid.SmartFluidTank;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public final class MultiFluidTanks {

    /**
     * Sweep period in ticks. Adding the position's long value to the game time gives each
     * controller its own phase, so a controller sweeps once every 20 ticks and not every
     * controller sweeps on the same tick.
     */
    private static final int SWEEP_TICKS = 20;

    /**
     * Filled through require and tested by tick on each server-side controller. The copy-on-write
     * list lets new predicates be added while tick is streaming over it.
     */
    private static final List<Predicate<FluidTankBlockEntity>> REQUIRED = new CopyOnWriteArrayList<>();

    // Extra fluids drained from a removed controller, waiting to be handed back to surviving tanks.
    private static final Map<Level, List<Stash>> PENDING = new WeakHashMap<>();

    // Non-default tank inventories replaced by a shared tank, restored when multi-fluid mode is turned off.
    private static final Map<FluidTankBlockEntity, FluidTank> ORIGINAL = new WeakHashMap<>();

    private MultiFluidTanks() {
    }

    /**
     * blocks is the block count of the structure that was removed and is the denominator in flush.
     * members holds the positions that were part of that structure.
     */
    private record Stash(BlockEntityType<?> type, List<BlockPos> members, int blocks, List<FluidStack> fluids) {
    }

    /**
     * A null predicate throws IllegalArgumentException. Duplicates are kept and each one is
     * tested.
     */
    public static void require(Predicate<FluidTankBlockEntity> predicate) {
        if (predicate == null) {
            throw new IllegalArgumentException("Multi-fluid requirement is missing");
        }
        REQUIRED.add(predicate);
    }

    /**
     * True only when the tank is not an IndependentFluidContainer and its current inventory is a
     * SmartFluidTank or a subclass of it.
     */
    public static boolean supports(FluidTankBlockEntity tank) {
        if (tank == null || tank instanceof IndependentFluidContainer) {
            return false;
        }
        return storage(tank) instanceof SmartFluidTank;
    }

    public static boolean shared(FluidTankBlockEntity tank) {
        return tank != null && !(tank instanceof IndependentFluidContainer)
                && storage(tank) instanceof SharedCapacityFluidTank;
    }

    /**
     * Counts distinct fluids across every member of the structure, comparing fluid and components.
     * For example, a controller holding water and lava plus a member holding water gives 2. A null
     * tank gives 0.
     */
    public static int fluidCount(FluidTankBlockEntity tank) {
        if (tank == null) {
            return 0;
        }

        List<FluidStack> seen = new ArrayList<>();
        for (FluidTankBlockEntity member : tanks(root(tank))) {
            FluidTank storage = storage(member);
            if (storage == null) {
                continue;
            }
            for (int idx = 0; idx < storage.getTanks(); idx++) {
                FluidStack stack = storage.getFluidInTank(idx);
                if (!stack.isEmpty()
                        && seen.stream().noneMatch(val -> FluidStack.isSameFluidSameComponents(val, stack))) {
                    seen.add(stack);
                }
            }
        }
        return seen.size();
    }

    /**
     * Works on the controller and replaces only its inventory. It returns true at once if shared
     * mode is already on, and false if the tank is not supported.
     */
    public static boolean enable(FluidTankBlockEntity tank) {
        FluidTankBlockEntity root = root(tank);
        if (shared(root)) {
            return true;
        }
        if (!supports(root)) {
            return false;
        }

        CreateFluidTankAccess access = (CreateFluidTankAccess) root;
        FluidTank prev = access.gadgetsngizmos$tankInventory();
        SharedCapacityFluidTank next = new SharedCapacityFluidTank(prev.getCapacity(),
                access::gadgetsngizmos$onFluidStackChanged);

        // Only non-default inventories are saved, because restored builds a new SmartFluidTank
        // whenever nothing is saved.
        if (prev.getClass() != SmartFluidTank.class) {
            synchronized (ORIGINAL) {
                ORIGINAL.put(root, prev);
            }
        }

        access.gadgetsngizmos$setTankInventory(next);

        // The fluid is copied so that the new inventory does not hold the old inventory's stack
        // object.
        if (!prev.getFluid().isEmpty()) {
            next.restore(prev.getFluid().copy());
        }

        // Members rebuild their capabilities and clients are sent the new inventory.
        refresh(root);
        return true;
    }

    /**
     * Refused while more than one distinct fluid is present. Otherwise it returns true even when
     * no member was shared, and it restores every shared member, not only the controller.
     */
    public static boolean disable(FluidTankBlockEntity tank) {
        FluidTankBlockEntity root = root(tank);
        if (fluidCount(root) > 1) {
            return false;
        }

        boolean changed = false;
        for (FluidTankBlockEntity member : tanks(root)) {
            if (!shared(member)) {
                continue;
            }

            CreateFluidTankAccess access = (CreateFluidTankAccess) member;
            FluidTank prev = access.gadgetsngizmos$tankInventory();
            // The fluid is copied before the swap because restored empties a reused inventory, and
            // setFluid then puts this copy back into it.
            FluidStack fluid = prev.getFluid().copy();

            FluidTank next = restored(member, prev.getCapacity());
            access.gadgetsngizmos$setTankInventory(next);
            next.setFluid(fluid);
            changed = true;
        }

        if (changed) {
            refresh(root);
        }
        return true;
    }

    /**
     * True only for a shared controller whose extra data is TRUE, whose boiler is inactive, and
     * whose inventory reports more than one tank slot.
     */
    public static boolean layered(FluidTankBlockEntity tank) {
        return tank != null && shared(tank) && tank.isController() && Boolean.TRUE.equals(tank.getExtraData())
                && !tank.boiler.isActive() && tank.getTankInventory().getTanks() > 1;
    }

    /**
     * Reads the NBT before load: a "TankContent" compound (tag type 10) that holds a "Fluids" list
     * (type 9) marks multi-fluid data. The inventory is then swapped to the matching type.
     */
    public static void beforeRead(FluidTankBlockEntity tank, CompoundTag tag) {
        if (tank instanceof IndependentFluidContainer || !tag.contains("TankContent", 10)) {
            return;
        }

        boolean multi = tag.getCompound("TankContent").contains("Fluids", 9);
        CreateFluidTankAccess access = (CreateFluidTankAccess) tank;
        FluidTank storage = access.gadgetsngizmos$tankInventory();
        // Returns early when the inventory type already matches the saved data.
        if (storage == null || multi == (storage instanceof SharedCapacityFluidTank)) {
            return;
        }
        if (multi && !(storage instanceof SmartFluidTank)) {
            return;
        }

        if (multi && storage.getClass() != SmartFluidTank.class) {
            synchronized (ORIGINAL) {
                ORIGINAL.put(tank, storage);
            }
        }

        FluidTank next = multi
                ? new SharedCapacityFluidTank(storage.getCapacity(), access::gadgetsngizmos$onFluidStackChanged)
                : restored(tank, storage.getCapacity());
        access.gadgetsngizmos$setTankInventory(next);

        // The fluid capability is replaced only when it was the very same object as the old
        // inventory.
        if (access.gadgetsngizmos$fluidCapability() == storage) {
            access.gadgetsngizmos$setFluidCapability(next);
        }
    }

    /**
     * Runs only on the server and only for shared tanks; an inventory with a single slot has
     * nothing to stash.
     */
    public static void beforeRemoveController(FluidTankBlockEntity tank) {
        Level level = tank.getLevel();
        if (level == null || level.isClientSide || !shared(tank)) {
            return;
        }

        FluidTank storage = storage(tank);
        if (storage.getTanks() <= 1) {
            return;
        }

        // Keep the first fluid in place; everything above it is stashed for redistribution.
        List<FluidStack> extras = new ArrayList<>();
        // Works from the highest index down, so if draining empties and drops a slot, the slots
        // still to be visited keep their indices.
        for (int idx = storage.getTanks() - 1; idx >= 1; idx--) {
            FluidStack stack = storage.getFluidInTank(idx).copy();
            if (stack.isEmpty()) {
                continue;
            }

            FluidStack drained = storage.drain(stack, IFluidHandler.FluidAction.EXECUTE);
            if (!drained.isEmpty()) {
                extras.add(drained);
            }
        }
        if (extras.isEmpty()) {
            return;
        }

        List<BlockPos> members = tank.isController()
                ? CreateStorageContainers.members(tank).stream().map(member -> member.getBlockPos().immutable())
                        .toList()
                : List.of(tank.getBlockPos().immutable());
        // For example, a 2-wide, 3-high controller counts 12 blocks; if 6 of them later survive,
        // flush returns half of each stashed fluid.
        int blocks = tank.isController() ? Math.max(1, tank.getWidth() * tank.getWidth() * tank.getHeight()) : 1;
        synchronized (PENDING) {
            PENDING.computeIfAbsent(level, key -> new ArrayList<>())
                    .add(new Stash(tank.getType(), members, blocks, extras));
        }
    }

    /**
     * Any server-side tank that ticks flushes its level's stash, even if it is not a controller.
     */
    public static void tick(FluidTankBlockEntity tank) {
        Level level = tank.getLevel();
        if (level == null || level.isClientSide) {
            return;
        }
        flush(level);

        if (!tank.isController() || tank instanceof IndependentFluidContainer) {
            return;
        }

        boolean required = !REQUIRED.isEmpty() && REQUIRED.stream().anyMatch(test -> test.test(tank));
        if (required && !shared(tank)) {
            enable(tank);
        }

        if (shared(tank)
                && Math.floorMod(level.getGameTime() + tank.getBlockPos().asLong(), SWEEP_TICKS) == 0) {
            sweep(tank);
        }
    }

    /**
     * The level's list is removed under the lock and then processed outside it, so each stash is
     * handed out at most once.
     */
    public static void flush(Level level) {
        List<Stash> stashes;
        synchronized (PENDING) {
            stashes = PENDING.remove(level);
        }
        if (stashes == null) {
            return;
        }

        for (Stash stash : stashes) {
            List<FluidTankBlockEntity> survivors = new ArrayList<>();
            for (BlockPos pos : stash.members()) {
                // A block counts as a survivor only if it is loaded, is still a fluid tank of the
                // same type, and has not been removed.
                if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof FluidTankBlockEntity member)
                        || member.isRemoved() || member.getType() != stash.type()) {
                    continue;
                }
                survivors.add(member);
            }
            if (survivors.isEmpty()) {
                continue;
            }

            // Surviving blocks get back their proportional part of the stashed fluids.
            double share = Math.min(1D, (double) survivors.size() / stash.blocks());
            // Survivors that share a controller are merged into one entry, and insertion order
            // decides which controller is filled first.
            LinkedHashSet<FluidTankBlockEntity> roots = new LinkedHashSet<>();
            for (FluidTankBlockEntity member : survivors) {
                roots.add(root(member));
            }

            for (FluidStack fluid : stash.fluids()) {
                // For example, 1000 mB with a share of 0.5 gives 500. The amount is rounded down,
                // and whatever no controller accepts is not kept anywhere.
                int remaining = (int) Math.floor(fluid.getAmount() * share);
                for (FluidTankBlockEntity root : roots) {
                    if (remaining <= 0) {
                        break;
                    }
                    // Each controller is switched to shared mode before filling; controllers that
                    // do not support it are skipped.
                    if (!enable(root)) {
                        continue;
                    }

                    remaining -= root.getTankInventory().fill(fluid.copyWithAmount(remaining),
                            IFluidHandler.FluidAction.EXECUTE);
                }
            }
        }
    }

    private static FluidTank storage(FluidTankBlockEntity tank) {
        return ((CreateFluidTankAccess) tank).gadgetsngizmos$tankInventory();
    }

    /**
     * The saved inventory is removed from ORIGINAL, so it is reused at most once. It is resized
     * and emptied before being returned.
     */
    private static FluidTank restored(FluidTankBlockEntity tank, int capacity) {
        FluidTank original;
        synchronized (ORIGINAL) {
            original = ORIGINAL.remove(tank);
        }
        if (original == null) {
            return new SmartFluidTank(capacity, ((CreateFluidTankAccess) tank)::gadgetsngizmos$onFluidStackChanged);
        }

        original.setCapacity(capacity);
        original.setFluid(FluidStack.EMPTY);
        return original;
    }

    /**
     * Falls back to the tank itself when no controller is found.
     */
    private static FluidTankBlockEntity root(FluidTankBlockEntity tank) {
        FluidTankBlockEntity root = tank.getControllerBE();
        return root == null ? tank : root;
    }

    private static List<FluidTankBlockEntity> tanks(FluidTankBlockEntity root) {
        List<FluidTankBlockEntity> res = new ArrayList<>();
        for (BlockEntity member : CreateStorageContainers.members(root)) {
            if (member instanceof FluidTankBlockEntity tank) {
                res.add(tank);
            }
        }
        return res;
    }

    // Moves fluid left in non-controller members into the controller's tank.
    private static void sweep(FluidTankBlockEntity root) {
        FluidTank target = root.getTankInventory();
        for (FluidTankBlockEntity member : tanks(root)) {
            if (member == root) {
                continue;
            }
            FluidTank storage = storage(member);
            if (storage == null || storage.isEmpty()) {
                continue;
            }

            for (int idx = storage.getTanks() - 1; idx >= 0; idx--) {
                FluidStack stack = storage.getFluidInTank(idx).copy();
                if (stack.isEmpty()) {
                    continue;
                }
                // Simulating first means the member is drained only by the amount the controller
                // will take.
                int accepted = target.fill(stack, IFluidHandler.FluidAction.SIMULATE);
                if (accepted <= 0) {
                    continue;
                }

                FluidStack drained = storage.drain(stack.copyWithAmount(accepted), IFluidHandler.FluidAction.EXECUTE);
                target.fill(drained, IFluidHandler.FluidAction.EXECUTE);
            }
            // Each member that held fluid is marked changed, even if the controller accepted none
            // of it.
            member.setChanged();
        }
    }

    /**
     * Every member's capability is refreshed, then the controller is marked dirty and its data is
     * sent to clients at once.
     */
    private static void refresh(FluidTankBlockEntity root) {
        for (FluidTankBlockEntity member : tanks(root)) {
            ((CreateFluidTankAccess) member).gadgetsngizmos$refreshCapability();
        }
        root.setChanged();
        root.sendDataImmediately();
    }
}
