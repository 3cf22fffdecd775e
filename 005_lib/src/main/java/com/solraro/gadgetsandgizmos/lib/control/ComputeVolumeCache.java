/*
 * Memoizes the storage volumes that ComputeResources.volumes builds for the connected upgrade
 * modules, and rebuilds only when something that could change them differs. Each call first
 * snapshots every module's inventory revision and enabled flag. If needed, it then snapshots every
 * slot's item, custom data, custom name, count and upgrade enabled state. It compares these with
 * the snapshot taken at the last rebuild. invalidate() clears all state, so the next get always
 * rebuilds.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public final class ComputeVolumeCache {

    private MinecraftServer server;
    /**
     * One module's revision and enabled flag at snapshot time; record equality lets whole member
     * lists be compared in order.
     */
    private record Member(UpgradeModule module, long revision, boolean enabled) {}
    /**
     * Snapshot of one inventory slot, compared with equals; enabled is true only for a
     * ComputeUpgradeItem whose supplier reported true.
     */
    private record Slot(Object inventory, int index, Object item, Object data, Object name, int count, boolean enabled) {}
    private List<Member> members = List.of();
    private List<Slot> slots = List.of();
    /**
     * Null before the first rebuild and after invalidate(), which makes every reuse check fail.
     */
    private List<ComputeResources.Volume> volumes;

    public List<ComputeResources.Volume> get(MinecraftServer server, Supplier<List<UpgradeModule>> connected) throws IOException {
        List<UpgradeModule> modules = connected.get();
        ArrayList<Member> nextMembers = new ArrayList<>(modules.size());
        boolean tracked = true;
        for (UpgradeModule module : modules) {
            long revision = module.inventoryRevision();
            // Long.MIN_VALUE means the module does not track revisions; a single such module
            // blocks the fast path and forces a slot scan.
            tracked &= revision != Long.MIN_VALUE;
            nextMembers.add(new Member(module, revision, module.enabled()));
        }
        // Requires the identical server object and equal member lists in the same order.
        boolean same = this.server == server && members.equals(nextMembers);
        if (volumes != null && same && tracked) {
            // Every module reports tracked revisions and none changed: reuse the
            // cached volumes unless an upgrade item's enabled flag has flipped.
            boolean enabled = true;
            for (Slot slot : slots) {
                if (slot.item() instanceof ComputeUpgradeItem item && item.enabled() != slot.enabled()) {
                    enabled = false;
                    break;
                }
            }
            if (enabled) return volumes;
        }
        ArrayList<Slot> nextSlots = new ArrayList<>();
        for (UpgradeModule module : modules) {
            for (IItemHandler inventory : module.inventories()) {
                for (int i = 0; i < inventory.getSlots(); i++) {
                    ItemStack stack = inventory.getStackInSlot(i);
                    nextSlots.add(new Slot(inventory, i, stack.getItem(),
                            stack.get(DataComponents.CUSTOM_DATA), stack.get(DataComponents.CUSTOM_NAME), stack.getCount(),
                            stack.getItem() instanceof ComputeUpgradeItem item && item.enabled()));
                }
            }
        }
        // The slot contents are unchanged, so the cached volumes still hold even though the
        // revisions could not prove it.
        if (volumes != null && same && slots.equals(nextSlots)) return volumes;

        // Rebuilds before touching the snapshot, so if volumes throws IOException the previous
        // snapshot and volumes stay as they were.
        List<ComputeResources.Volume> next = ComputeResources.volumes(server, connected);
        this.server = server;
        members = List.copyOf(nextMembers);
        // Slots are rescanned after the rebuild instead of reusing the earlier scan, so the stored
        // snapshot matches the inventories as they stand after ComputeResources.volumes returns.
        nextSlots.clear();
        for (UpgradeModule module : modules) {
            for (IItemHandler inventory : module.inventories()) {
                for (int i = 0; i < inventory.getSlots(); i++) {
                    ItemStack stack = inventory.getStackInSlot(i);
                    nextSlots.add(new Slot(inventory, i, stack.getItem(),
                            stack.get(DataComponents.CUSTOM_DATA), stack.get(DataComponents.CUSTOM_NAME), stack.getCount(),
                            stack.getItem() instanceof ComputeUpgradeItem item && item.enabled()));
                }
            }
        }
        slots = List.copyOf(nextSlots);
        volumes = next;
        return volumes;
    }

    public void invalidate() {
        server = null;
        members = List.of();
        slots = List.of();
        volumes = null;
    }
}
