/*
 * Saved data of tablets, keyed by tablet id: each tablet's custom data, and within it the data of
 * each app. Reads return copies; updates hand a copy to the function and store what it returns.
 */
package com.solraro.gadgetsandgizmos.lib.tablet;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public interface TabletStorage {
    /** A copy of the tablet's custom data (empty for an unknown tablet). */
    CompoundTag tablet(UUID tabletId);

    void updateTablet(UUID tabletId, UnaryOperator<CompoundTag> update);

    /** A copy of one app's data on the tablet. */
    default CompoundTag app(UUID tabletId, ResourceLocation appId) {
        return tablet(tabletId).getCompound("Apps").getCompound(appId.toString()).copy();
    }

    default void updateApp(UUID tabletId, ResourceLocation appId, UnaryOperator<CompoundTag> update) {
        updateTablet(tabletId, data -> {
            CompoundTag apps = data.getCompound("Apps");
            apps.put(appId.toString(), update.apply(apps.getCompound(appId.toString()).copy()));
            data.put("Apps", apps);
            return data;
        });
    }

    /** Storage kept in memory for the life of the server. */
    static TabletStorage inMemory() {
        Map<UUID, CompoundTag> tablets = new ConcurrentHashMap<>();
        return new TabletStorage() {
            @Override
            public CompoundTag tablet(UUID tabletId) {
                CompoundTag data = tablets.get(tabletId);
                return data == null ? new CompoundTag() : data.copy();
            }

            @Override
            public void updateTablet(UUID tabletId, UnaryOperator<CompoundTag> update) {
                tablets.compute(tabletId, (id, data) -> update.apply(data == null ? new CompoundTag() : data.copy()));
            }
        };
    }
}
