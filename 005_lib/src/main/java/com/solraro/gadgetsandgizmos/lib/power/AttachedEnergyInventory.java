/*
 * Binds an 18-slot energy item inventory to a block entity and keeps a weakly held registry of
 * these bindings on the server. On each server tick the registry is copied under a lock. Each
 * binding whose owner is in that server's level, not removed, loaded and reported active then has
 * its items charged or discharged against the supplied storage. When the owning block is broken,
 * including by a creative player, the matching active bindings spill their items into the world.
 */
package com.solraro.gadgetsandgizmos.lib.power;

import com.solraro.gadgetsandgizmos.lib.power.powergrid.PowerGridPortableBattery;
import com.solraro.gadgetsandgizmos.lib.worker.WorkerContainerAccess;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "gadgetsngizmos")
public final class AttachedEnergyInventory {
    /**
     * Weak references let a binding disappear once nothing else holds it, and dead entries are
     * pruned on every registration and every tick. Every access locks the list itself.
     */
    private static final List<WeakReference<AttachedEnergyInventory>> TRACKED = new ArrayList<>();

    private final BlockEntity owner;
    private final Supplier<IEnergyStorage> storage;
    private final BooleanSupplier active;
    private final EnergyItemInventory inventory;

    public AttachedEnergyInventory(
            BlockEntity owner,
            Supplier<IEnergyStorage> storage,
            BooleanSupplier active
    ) {
        this.owner = Objects.requireNonNull(owner);
        this.storage = Objects.requireNonNull(storage);
        this.active = Objects.requireNonNull(active);
        // Items without their own energy capability fall back to PowerGridPortableBattery's
        // storage lookup, and every content change marks the owner changed.
        this.inventory = new EnergyItemInventory(owner::setChanged, PowerGridPortableBattery::storage);
        // An owner with no level yet is still registered; only owners already in a client level
        // are left out.
        if (owner.getLevel() == null || !owner.getLevel().isClientSide) {
            synchronized (TRACKED) {
                TRACKED.removeIf(ref -> ref.get() == null);
                TRACKED.add(new WeakReference<>(this));
            }
        }
    }

    public EnergyItemInventory inventory() {
        return inventory;
    }

    public void drop() {
        Level level = owner.getLevel();
        if (level == null || level.isClientSide) return;
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            // Extracting rather than reading empties the slot, so a second call in the same break
            // spills nothing twice.
            ItemStack stack = inventory.extractItem(slot, Integer.MAX_VALUE, false);
            if (!stack.isEmpty()) {
                Containers.dropItemStack(level,
                        owner.getBlockPos().getX() + 0.5,
                        owner.getBlockPos().getY() + 0.5,
                        owner.getBlockPos().getZ() + 0.5,
                        stack);
            }
        }
    }

    public void mergeInto(EnergyItemInventory target) {
        if (target == inventory) return;
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (stack.isEmpty()) continue;
            // Slots 0-8 merge only into target slots 0-8, and slots 9-17 only into 9-17. For
            // example, a stack in slot 12 tries target slots 9 through 17 in order.
            int start = slot < 9 ? 0 : 9;
            int end = slot < 9 ? 9 : 18;
            for (int insert = start; insert < end; insert++) {
                ItemStack rest = target.insertItem(insert, stack, false);
                // A changed count means the target took something: the source slot keeps the
                // remainder, and the search stops once nothing is left.
                if (rest.getCount() != stack.getCount()) {
                    inventory.setStackInSlot(slot, rest);
                    stack = rest;
                    if (stack.isEmpty()) break;
                }
            }
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Live bindings are copied under the lock and ticked outside it, so work done during a
        // binding's tick runs without holding the list lock.
        List<AttachedEnergyInventory> current = new ArrayList<>();
        synchronized (TRACKED) {
            TRACKED.removeIf(ref -> ref.get() == null);
            for (WeakReference<AttachedEnergyInventory> ref : TRACKED) {
                AttachedEnergyInventory attached = ref.get();
                if (attached != null) current.add(attached);
            }
        }
        for (AttachedEnergyInventory attached : current) {
            Level level = attached.owner.getLevel();
            // Skips client levels, levels of another server instance, removed owners, positions
            // that WorkerContainerAccess reports as not loaded, and bindings whose active check is
            // false.
            if (level == null
                    || level.isClientSide
                    || level.getServer() != event.getServer()
                    || attached.owner.isRemoved()
                    || !WorkerContainerAccess.isLoaded(level, attached.owner.getBlockPos())
                    || !attached.active.getAsBoolean()) {
                continue;
            }
            IEnergyStorage storage = attached.storage.get();
            if (storage != null) {
                attached.inventory.tick(storage);
            }
        }
    }

    /**
     * Lowest priority makes this run after the event's other listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(BlockDropsEvent event) {
        drop(event.getBlockEntity());
    }

    /**
     * Only creative breaks are handled here; other breaks reach the drops handler above.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void creativeBreak(BlockEvent.BreakEvent event) {
        if (!event.getPlayer().isCreative()) return;
        drop(event.getLevel().getBlockEntity(event.getPos()));
    }

    /**
     * Matches owners by identity and spills only those bindings that report active.
     */
    private static void drop(BlockEntity owner) {
        if (owner == null) return;
        List<AttachedEnergyInventory> current = new ArrayList<>();
        synchronized (TRACKED) {
            for (WeakReference<AttachedEnergyInventory> ref : TRACKED) {
                AttachedEnergyInventory attached = ref.get();
                if (attached != null && attached.owner == owner) {
                    current.add(attached);
                }
            }
        }
        for (AttachedEnergyInventory attached : current) {
            if (attached.active.getAsBoolean()) {
                attached.drop();
            }
        }
    }
}
