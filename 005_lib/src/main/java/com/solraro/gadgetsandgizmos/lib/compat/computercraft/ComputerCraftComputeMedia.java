/*
 * Registers a compute-media provider once that lets ComputerCraft disk items act as removable
 * storage. The provider accepts only stacks whose item registry key is computercraft:disk. Opening
 * a stack creates its data mount in the overworld and wraps the mount with label access through
 * the disk's IMedia. It then reports the mount's capacity, or 0 when the mount is not writable.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import com.solraro.gadgetsandgizmos.lib.control.ComputeMedia;
import com.solraro.gadgetsandgizmos.lib.script.ScriptLabelledStorage;

import dan200.computercraft.api.filesystem.Mount;
import dan200.computercraft.api.filesystem.WritableMount;
import dan200.computercraft.api.media.IMedia;
import dan200.computercraft.shared.platform.PlatformHelper;

import java.io.IOException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/** Registers ComputerCraft floppy disks as removable compute media. */
public final class ComputerCraftComputeMedia {
    private static boolean installed;
    private ComputerCraftComputeMedia() {}

    public static void register() {
        // The static flag keeps repeated calls from registering the provider twice.
        if (installed) return;
        installed = true;
        ComputeMedia.register(
                ResourceLocation.fromNamespaceAndPath("gadgetsngizmos",
                        "computercraft_floppy"), new ComputeMedia.Provider() {
            @Override
            public boolean accepts(ItemStack stack) {
                return BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(
                        ResourceLocation.fromNamespaceAndPath("computercraft", "disk"));
            }

            @Override
            public ComputeMedia.Medium open(MinecraftServer server, ItemStack stack)
                    throws IOException {
                IMedia media = PlatformHelper.get().getMedia(stack);
                // A missing IMedia or a null data mount both end in the IOException below.
                Mount mount = media == null ? null : media.createDataMount(stack, server.overworld());
                if (mount == null) throw new IOException("No data disk is present");
                ScriptLabelledStorage storage = new ScriptLabelledStorage(
                        new ComputerCraftMountStorage(mount),
                        () -> media.getLabel(server.registryAccess(), stack),
                        value -> { if (!media.setLabel(stack, value)) {
                            throw new IllegalStateException("Disk label is read only");
                        } });
                return new ComputeMedia.Medium(storage, mount instanceof WritableMount writable
                        ? writable.getCapacity() : 0);
            }
        });
    }
}
