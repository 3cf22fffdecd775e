/*
 * Tracks upgrade modules weakly and, every 20 server ticks, gives each media slot a fill level
 * from background usage samples supplied by ComputeMediaUsage. The tick listener is added on the
 * first track call, and modules drop out once removed or no longer the module registered at their
 * position. Levels are pushed through mediaUsage for each face and slot, with 0 for slots lacking
 * an enabled media upgrade or a completed measurement.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.script.PortableMedia;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ComputeMediaIndicators {
    /**
     * Weak membership lets unloaded modules vanish without an explicit removal.
     */
    private static final Set<UpgradeModule> TRACKED = Collections.newSetFromMap(new WeakHashMap<>());
    private static boolean installed;

    private ComputeMediaIndicators() {
    }

    public static synchronized void track(UpgradeModule module) {
        if (!installed) {
            installed = true;
            NeoForge.EVENT_BUS.addListener(ComputeMediaIndicators::tick);
        }
        TRACKED.add(module);
    }

    private static synchronized void tick(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % 20 != 0) {
            return;
        }
        // Iterates over a copy so that stale modules can be removed inside the loop.
        for (UpgradeModule module : List.copyOf(TRACKED)) {
            // Modules on another server are left tracked and untouched.
            if (module instanceof BlockEntity entity
                    && entity.getLevel() != null && entity.getLevel().getServer() == event.getServer()) {
                if (entity.isRemoved() || UpgradeModuleConnections.find(entity.getLevel(), entity.getBlockPos()) != module) {
                    TRACKED.remove(module);
                    continue;
                }
                refresh(module);
            }
        }
    }

    /**
     * With capacity 1000, 749 gives 0, 750 gives 1, and 950 gives 2; a capacity of 0 always gives
     * 2.
     */
    public static int status(long used, long capacity) {
        return used >= capacity * 0.95D ? 2 : used >= capacity * 0.75D ? 1 : 0;
    }

    /**
     * Maps level 2 or higher, level 1, and anything else to three ARGB colors.
     */
    public static int color(int status) {
        return status >= 2 ? 0xFFFF3838 : status == 1 ? 0xFFFFA020 : 0xFF44E060;
    }

    /**
     * Passes the level 0, 1 or 2 to mediaUsage rather than an ARGB value; disabled modules and
     * modules without a server keep their previous levels.
     */
    public static void refresh(UpgradeModule module) {
        if (!module.enabled() || !(module instanceof BlockEntity entity)
                || entity.getLevel() == null || entity.getLevel().getServer() == null) {
            return;
        }
        for (int face = 0; face < module.inventories().size(); face++) {
            for (int slot = 0; slot < module.inventories().get(face).getSlots(); slot++) {
                ItemStack stack = module.inventories().get(face).getStackInSlot(slot);
                int color = 0;
                if (stack.getItem() instanceof ComputeUpgradeItem upgrade && upgrade.media() && upgrade.enabled()) {
                    ComputeMediaUsage.Sample sample = ComputeMediaUsage.media(entity.getLevel().getServer(),
                            PortableMedia.id(stack), upgrade.capacity(),
                            upgrade.kind() == ComputeUpgradeItem.Kind.MINIDISK);
                    // Until the first background measurement finishes, the slot reports 0.
                    if (sample.ready()) {
                        color = status(sample.used(), upgrade.capacity());
                    }
                }
                module.mediaUsage(face, slot, color);
            }
        }
    }
}
