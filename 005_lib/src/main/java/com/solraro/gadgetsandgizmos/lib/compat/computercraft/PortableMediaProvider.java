/*
 * Supplies CC:T media for minidisk upgrade items. Labels are stored on the stack, and data mounts
 * open the item's directory storage wrapped so that it is available only while the item is
 * enabled.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.control.ComputeUpgradeItem;
import com.solraro.gadgetsandgizmos.lib.script.PortableMedia;
import com.solraro.gadgetsandgizmos.lib.script.ScriptAvailableStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptDirectoryStorage;
import com.solraro.gadgetsandgizmos.lib.script.ScriptMediaDirectories;

import dan200.computercraft.api.media.IMedia;

import java.io.IOException;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/// CC:T media provider for minidisk upgrade items; mounts are only available while the item is enabled.
public final class PortableMediaProvider implements IMedia {
    public static IMedia of(ItemStack stack) {
        // Any other item returns null, so CC does not treat it as media.
        return stack.getItem() instanceof ComputeUpgradeItem item && item.kind() == ComputeUpgradeItem.Kind.MINIDISK ? new PortableMediaProvider() : null;
    }
    public String getLabel(HolderLookup.Provider provider, ItemStack stack) { return PortableMedia.customLabel(stack); }
    /**
     * Always reports that the label was set.
     */
    public boolean setLabel(ItemStack stack, String label) { PortableMedia.label(stack, label); return true; }
    public PortableMediaMount createDataMount(ItemStack stack, ServerLevel level) {
        ComputeUpgradeItem item = (ComputeUpgradeItem) stack.getItem();
        // A disabled item gets no mount at all.
        if (!item.enabled()) return null;
        try {
            ScriptDirectoryStorage storage = PortableMedia.open(level.getServer(), PortableMedia.id(stack), item.capacity(), ScriptMediaDirectories.Kind.MINIDISK);
            // The enabled check is rechecked on every access through the wrapper, so a mount
            // becomes unavailable if the item is disabled later. The directory storage also serves
            // as the capacity source.
            return new PortableMediaMount(new ScriptAvailableStorage(storage, item::enabled), storage);
        } catch (IOException ex) { throw new IllegalStateException("Cannot open minidisk storage", ex); }
    }
}
