/*
 * Counts how often each app is launched on a tablet, kept under "AppUsage" in the tablet's custom
 * data by app id, and sorts apps by those counts.
 */
package com.solraro.gadgetsandgizmos.lib.tablet;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class TabletAppUsage {
    private static final String USAGE_KEY = "AppUsage";

    private TabletAppUsage() {
    }

    public static void recordLaunch(TabletStorage storage, UUID tabletId, ResourceLocation appId) {
        if (storage == null || tabletId == null || appId == null) return;
        storage.updateTablet(tabletId, customData -> {
            // Works on a copy of the usage compound and puts it back, instead of changing the
            // compound that customData returned.
            CompoundTag usage = customData.getCompound(USAGE_KEY).copy();
            long launches = Math.max(0L, usage.getLong(appId.toString()));
            // Negative stored counts are treated as 0, and the count stops at Long.MAX_VALUE
            // instead of overflowing.
            usage.putLong(appId.toString(), launches == Long.MAX_VALUE ? launches : launches + 1L);
            customData.put(USAGE_KEY, usage);
            return customData;
        });
    }

    /**
     * Sorts by launch count, highest first; the sort is stable, so apps with equal counts,
     * including never-launched ones at 0, keep their input order. A negative limit is treated as
     * 0.
     */
    public static List<TabletAppDefinition> mostUsed(List<TabletAppDefinition> apps, CompoundTag customData, int limit) {
        CompoundTag usage = customData.getCompound(USAGE_KEY);
        return apps.stream()
                .sorted(Comparator.comparingLong((TabletAppDefinition app) -> Math.max(0L, usage.getLong(app.id().toString()))).reversed())
                .limit(Math.max(0, limit))
                .toList();
    }
}
