/*
 * Builds a computer's hardware list and file-storage volumes from the item slots of its connected
 * upgrade modules, then turns those volumes into mount paths, a mounted root storage and per-drive
 * script methods. volumes, pooled, storage and mountPath all work on the same Volume list, and
 * mountPath numbers removable disks by their position in it, so list order decides their names.
 * Each media-backed storage keeps the supplier of connected modules plus its original module,
 * inventory index and slot, and uses installedModule to check later that the same item is still in
 * that place.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.script.PortableMedia;
import com.solraro.gadgetsandgizmos.lib.script.ScriptAvailableStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptDirectoryStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptEmptyStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptFileStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptLabelledStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptMediaDirectories;
import com.solraro.gadgetsandgizmos.lib.script.ScriptMediaLabel;
import com.solraro.gadgetsandgizmos.lib.script.ScriptMethods;
import com.solraro.gadgetsandgizmos.lib.script.ScriptMountedStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptPooledStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptStorageCapacity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public final class ComputeResources {
    /**
     * Describes one enabled upgrade item found in a slot; the shorter constructor sets cores to 1.
     */
    public record Hardware(ComputeUpgradeItem.Kind kind, int tier, long capacity, int cores) {
        public Hardware(ComputeUpgradeItem.Kind kind, int tier, long capacity) { this(kind, tier, capacity, 1); }
    }

    public record Volume(UUID id, String label, boolean removable, long capacity,
                         ScriptFileStorage storage) {
        /**
         * Prefers the label held by the media itself; if that is null or reading it throws
         * IOException, the label stored in the record is returned.
         */
        public String label() {
            try {
                if (storage instanceof ScriptMediaLabel labelled) {
                    var current = labelled.label();
                    if (current != null) return current;
                }
            } catch (IOException ignored) {
                // Fall back to the stored label when the media label cannot be read.
            }
            return label;
        }
    }

    private ComputeResources() {}

    /**
     * Reports only the required kinds with no matching component, CPU before RAM, as an immutable
     * list; an empty hardware list with both flags set yields [CPU, RAM].
     */
    public static List<ComputeUpgradeItem.Kind> missingHardware(List<Hardware> hardware, boolean requiresCpu, boolean requiresRam) {
        var missing = new java.util.ArrayList<ComputeUpgradeItem.Kind>();
        if (requiresCpu && hardware.stream().noneMatch(component ->
                component.kind() == ComputeUpgradeItem.Kind.CPU))
            missing.add(ComputeUpgradeItem.Kind.CPU);
        if (requiresRam && hardware.stream().noneMatch(component ->
                component.kind() == ComputeUpgradeItem.Kind.RAM))
            missing.add(ComputeUpgradeItem.Kind.RAM);
        return List.copyOf(missing);
    }

    /**
     * Adds one entry per slot that holds an enabled ComputeUpgradeItem inside an enabled module,
     * so two slots with the same CPU give two entries; the stack count is not looked at.
     */
    public static List<Hardware> hardware(List<UpgradeModule> modules) {
        var components = new java.util.ArrayList<Hardware>();
        for (var module : modules)
            for (var handler : module.inventories())
                for (int slot = 0; slot < handler.getSlots(); slot++) {
                    var stack = handler.getStackInSlot(slot);
                    if (module.enabled() && stack.getItem() instanceof ComputeUpgradeItem item && item.enabled())
                        components.add(new Hardware(item.kind(), item.tier(), item.capacity(), item.cores()));
                }
        return List.copyOf(components);
    }

    public static List<Volume> volumes(MinecraftServer server, Supplier<List<UpgradeModule>> connected) throws IOException {
        var result = new ArrayList<Volume>();
        // Modules are sorted by block position, and non-block-entity modules sort as
        // BlockPos.ZERO, which makes the volume order, and so the disk numbering in mountPath,
        // independent of the supplier's order.
        var ordered = new ArrayList<>(connected.get());
        ordered.sort(Comparator.comparing(module ->
                module instanceof BlockEntity entity ? entity.getBlockPos() : BlockPos.ZERO));
        for (var module : ordered) for (var handler : module.inventories()) for (int slot = 0; slot < handler.getSlots(); slot++) {
            if (!module.enabled()) continue;
            final var expectedSlot = slot;
            // The handler's index in the module's inventory list is the key used later to re-find
            // the same inventory.
            final var expectedInventory = module.inventories().indexOf(handler);
            var stack = handler.getStackInSlot(slot);
            if (ComputeMedia.accepts(stack)) {
                // Media stacks are only mounted from handlers that can be written back, because
                // opening the media may change the stack.
                if (!(handler instanceof IItemHandlerModifiable mutable)) continue;
                // The copy is what gets opened; it is written into the slot only if opening
                // changed its item or components.
                var mediaStack = stack.copy();
                var id = PortableMedia.id(mediaStack);
                var medium = ComputeMedia.open(server, mediaStack);
                if (!ItemStack.isSameItemSameComponents(stack, mediaStack)) mutable.setStackInSlot(slot, mediaStack);
                var item = mediaStack.getItem();
                // The storage is paired with a check that the same item and media id still sit in
                // this module's inventory and slot.
                var storage = new ScriptAvailableStorage(medium.storage(), () -> installed(connected.get(), module, expectedInventory, expectedSlot, item, id));
                // The first volume with a given id wins, so the same medium found in two slots is
                // listed once.
                if (result.stream().noneMatch(existing -> existing.id().equals(id)))
                    result.add(new Volume(id, mediaStack.getHoverName().getString(), true, medium.capacity(), storage));
                continue;
            }
            // Otherwise only enabled upgrade items flagged as media become volumes; a MINIDISK
            // opens a minidisk directory and is removable, while any other kind opens an SSD
            // directory and is fixed.
            if (!(stack.getItem() instanceof ComputeUpgradeItem item) || !item.media() || !item.enabled()) continue;
            var id = PortableMedia.id(stack);
            if (result.stream().anyMatch(existing -> existing.id().equals(id))) continue;
            var directory = new ScriptAvailableStorage(PortableMedia.open(server, id, item.capacity(),
                    item.kind() == ComputeUpgradeItem.Kind.MINIDISK ? ScriptMediaDirectories.Kind.MINIDISK : ScriptMediaDirectories.Kind.SSD),
                    () -> installed(connected.get(), module, expectedInventory, expectedSlot, item, id));
            // The label is read from whatever stack is installed now; when it is gone,
            // installedStack gives ItemStack.EMPTY.
            var storage = new ScriptLabelledStorage(directory,
                    () -> PortableMedia.customLabel(installedStack(connected.get(), module, expectedInventory, expectedSlot, item, id)),
                    label -> {
                        // Setting a label copies the installed stack, labels the copy and puts it
                        // back into the same slot; it throws if the item is no longer installed or
                        // the inventory cannot be written.
                        var installed = installedModule(connected.get(), module, expectedInventory, expectedSlot, item, id);
                        if (installed == null || !(installed.inventories().get(expectedInventory) instanceof IItemHandlerModifiable mutable))
                            throw new IllegalStateException("Media labels are unavailable");
                        var labelled = mutable.getStackInSlot(expectedSlot).copy();
                        PortableMedia.label(labelled, label);
                        mutable.setStackInSlot(expectedSlot, labelled);
                    });
            result.add(new Volume(id, stack.getItem().getName(stack).getString(), item.kind() == ComputeUpgradeItem.Kind.MINIDISK,
                    item.capacity(), storage));
        }
        return List.copyOf(result);
    }

    private static boolean installed(List<UpgradeModule> connected, UpgradeModule originModule, int originInventory, int originSlot, Item expectedItem, UUID expectedId) {
        return installedModule(connected, originModule, originInventory, originSlot, expectedItem, expectedId) != null;
    }

    private static ItemStack installedStack(List<UpgradeModule> connected, UpgradeModule originModule, int originInventory, int originSlot, Item expectedItem, UUID expectedId) {
        var installedModule = installedModule(connected, originModule, originInventory, originSlot, expectedItem, expectedId);
        return installedModule == null ? ItemStack.EMPTY
                : installedModule.inventories().get(originInventory).getStackInSlot(originSlot);
    }

    private static UpgradeModule installedModule(List<UpgradeModule> connected, UpgradeModule originModule, int originInventory, int originSlot, Item expectedItem, UUID expectedId) {
        // A disabled upgrade item never counts as installed, wherever it sits.
        if (expectedItem instanceof ComputeUpgradeItem item && !item.enabled()) return null;
        for (var module : connected) {
            // A module matches when it is the same object, or a block entity in the same level at
            // the same position, so a replacement block entity at that spot still counts.
            var sameModule = module == originModule || module instanceof BlockEntity update && originModule instanceof BlockEntity origin
                    && update.getLevel() == origin.getLevel() && update.getBlockPos().equals(origin.getBlockPos());
            // The inventory index is checked against the current module, whose inventory list may
            // be shorter than before.
            if (!sameModule || !module.enabled() || originInventory >= module.inventories().size()
                    || originSlot >= module.inventories().get(originInventory).getSlots()) continue;
            var stack = module.inventories().get(originInventory).getStackInSlot(originSlot);
            // Both the item and the media id must still match; a different disk put into the same
            // slot does not count.
            if (stack.getItem() != expectedItem || !PortableMedia.matches(stack, expectedId)) continue;
            return module;
        }
        return null;
    }

    /**
     * Example: for [fixed A, removable B, removable C], B maps to "disk" and C to "disk2"; A maps
     * to "ssd_" plus its UUID without dashes, and a pooled storage always maps to "ssd".
     */
    public static String mountPath(List<Volume> volumes, Volume volume) {
        if (volume.storage() instanceof ScriptPooledStorage) return "ssd";
        if (!volume.removable()) return "ssd_" + volume.id().toString().replace("-", "");
        int ordinal = 0;
        for (var candidate : volumes) {
            if (!candidate.removable()) continue;
            ordinal++;
            if (candidate.id().equals(volume.id())) return ordinal == 1 ? "disk" : "disk" + ordinal;
        }
        // Reached when the volume is removable but no removable entry in the list has its id.
        throw new IllegalArgumentException("The disk is not connected");
    }

    public static ScriptMethods driveMethods(Volume volume, String mountPath) {
        var methods = new ScriptMethods();
        methods.bind("isDiskPresent", args -> {
            // An IOException from the presence check reports the disk as absent instead of failing
            // the call.
            try { return new Object[]{volume.storage().exists("")}; }
            catch (IOException ignored) { return new Object[]{false}; }
        });
        methods.bind("hasData", args -> methods.call("isDiskPresent", List.of()));
        methods.bind("getDiskLabel", args -> {
            // The result of exists("") is discarded, so any exception it throws reaches the caller
            // instead of a label.
            volume.storage().exists("");
            return new Object[]{volume.storage() instanceof ScriptMediaLabel labelled ? labelled.label() : volume.label()};
        });
        methods.bind("setDiskLabel", args -> {
            // A missing or null argument passes null on to the media label; any non-string value
            // is rejected.
            var label = args.isEmpty() ? null : args.getFirst();
            if (label != null && !(label instanceof String)) throw new IllegalArgumentException("Expected a string or nil");
            if (!(volume.storage() instanceof ScriptMediaLabel labelled)) throw new IOException("Media labels are unavailable");
            labelled.label((String) label);
            return new Object[0];
        });
        methods.bind("getCapacity", args -> new Object[]{ScriptStorageCapacity.of(volume.storage(), "").capacity()});
        methods.bind("getFreeSpace", args -> new Object[]{ScriptStorageCapacity.of(volume.storage(), "").freeSpace()});
        // Always answers null; the medium's UUID is given by getMediaId.
        methods.bind("getDiskID", args -> new Object[]{null});
        methods.bind("getMediaId", args -> new Object[]{volume.id().toString()});
        methods.bind("getMountPath", args -> {
            volume.storage().exists("");
            return new Object[]{mountPath};
        });
        return methods;
    }

    /**
     * Returns null for an empty list; otherwise the root is the first fixed volume's storage, or
     * an empty storage when every volume is removable, and every volume, the root one too, is also
     * mounted at its mountPath.
     */
    public static ScriptFileStorage storage(List<Volume> volumes) {
        if (volumes.isEmpty()) return null;
        var root = volumes.stream().filter(volume -> !volume.removable()).findFirst();
        var result = new ScriptMountedStorage(root.<ScriptFileStorage>map(Volume::storage).orElseGet(ScriptEmptyStorage::new));
        for (var volume : volumes) result.mount(mountPath(volumes, volume), volume.storage());
        return result;
    }

    public static Volume internalVolume(MinecraftServer server, UUID owner, String label, long capacity) throws IOException {
        // The owner UUID serves as both the media id and the volume id, and the volume is always
        // non-removable.
        var storage = PortableMedia.open(server, owner, capacity, ScriptMediaDirectories.Kind.SSD);
        return new Volume(owner, label, false, capacity, storage);
    }

    public static List<Volume> pooled(List<Volume> volumes) throws IOException {
        // Same as the two-argument form with a disk overhead of zero.
        return pooled(volumes, () -> 0L);
    }

    public static List<Volume> pooled(List<Volume> volumes, LongSupplier diskOverhead) throws IOException {
        // All fixed volumes are folded into one pooled volume labelled "SSD" carrying the first
        // one's id, with the removable volumes appended after it in their original order; with no
        // fixed volumes, only the removable ones are returned.
        var ssds = volumes.stream().filter(volume -> !volume.removable()).toList();
        var result = new ArrayList<Volume>();
        if (!ssds.isEmpty()) {
            var pool = new ScriptPooledStorage(ssds.stream().map(Volume::storage).toList(), diskOverhead);
            result.add(new Volume(ssds.getFirst().id(), "SSD", false, pool.capacity(), pool));
        }
        result.addAll(volumes.stream().filter(Volume::removable).toList());
        return List.copyOf(result);
    }
}
