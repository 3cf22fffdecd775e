/*
 * Keeps a per-tablet, per-app list of notifications as compound tags under one key in the app data
 * held by TabletStorageApi. The public list caps results at 32 and skips entries whose tag does
 * not parse. Writes go through updateApp callbacks that rebuild the whole list from the private
 * list(CompoundTag) and store it back. Posting replaces any entry with the same id and trims from
 * the oldest end, so the newest entries survive.
 */
package com.solraro.gadgetsandgizmos.lib.tablet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** Per-app notification list kept in the tablet's app storage. */
public final class TabletNotifications {
    private static final String NOTIFICATIONS_KEY = "Notifications";
    /**
     * Used as the cap for both reading and posting: list stops after this many valid entries, and
     * post drops the oldest beyond it.
     */
    private static final int MAX_NOTIFICATIONS = 32;

    private TabletNotifications() {}

    public static List<TabletNotification> list(UUID tabletId, ResourceLocation appId) {
        if (tabletId == null || appId == null) return List.of();
        List<TabletNotification> notifications = new ArrayList<>();
        ListTag tags = TabletStorageApi.storage().app(tabletId, appId).getList(NOTIFICATIONS_KEY, Tag.TAG_COMPOUND);
        // Stops only once 32 valid notifications are gathered, so tags that fail to parse do not
        // count toward the cap.
        for (int idx = 0; idx < tags.size() && notifications.size() < MAX_NOTIFICATIONS; idx++) {
            TabletNotification notification = TabletNotification.fromTag(tags.getCompound(idx));
            if (notification != null) notifications.add(notification);
        }
        return List.copyOf(notifications);
    }

    public static int count(UUID tabletId, ResourceLocation appId) { return list(tabletId, appId).size(); }

    public static void post(UUID tabletId, ResourceLocation appId, TabletNotification notification) {
        if (tabletId == null || appId == null || notification == null || notification.id().isBlank()) return;
        TabletStorageApi.storage().updateApp(tabletId, appId, data -> {
            ListTag next = new ListTag();
            for (TabletNotification existing : list(data)) {
                // Removing the same-id entry before appending moves an updated notification to the
                // newest position instead of storing it twice.
                if (!notification.id().equals(existing.id())) next.add(existing.toTag());
            }
            next.add(notification.toTag());
            while (next.size() > MAX_NOTIFICATIONS) next.remove(0);
            data.put(NOTIFICATIONS_KEY, next);
            return data;
        });
    }

    public static void dismiss(UUID tabletId, ResourceLocation appId, String notificationId) {
        if (tabletId == null || appId == null || notificationId == null || notificationId.isBlank()) return;
        TabletStorageApi.storage().updateApp(tabletId, appId, data -> {
            ListTag next = new ListTag();
            for (TabletNotification notification : list(data)) {
                if (!notificationId.equals(notification.id())) next.add(notification.toTag());
            }
            // Removes the key entirely when nothing remains, so an empty list is never written.
            if (next.isEmpty()) data.remove(NOTIFICATIONS_KEY);
            else data.put(NOTIFICATIONS_KEY, next);
            return data;
        });
    }

    public static void clear(UUID tabletId, ResourceLocation appId) {
        if (tabletId == null || appId == null) return;
        TabletStorageApi.storage().updateApp(tabletId, appId, data -> {
            data.remove(NOTIFICATIONS_KEY);
            return data;
        });
    }

    /**
     * Reads the data passed to the update callback rather than storage, and applies no cap; post
     * trims afterwards.
     */
    private static List<TabletNotification> list(CompoundTag data) {
        List<TabletNotification> notifications = new ArrayList<>();
        for (int idx = 0; idx < data.getList(NOTIFICATIONS_KEY, Tag.TAG_COMPOUND).size(); idx++) {
            TabletNotification notification = TabletNotification.fromTag(data.getList(NOTIFICATIONS_KEY, Tag.TAG_COMPOUND).getCompound(idx));
            if (notification != null) notifications.add(notification);
        }
        return notifications;
    }
}
