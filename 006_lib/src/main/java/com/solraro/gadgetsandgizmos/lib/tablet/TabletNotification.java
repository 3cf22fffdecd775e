package com.solraro.gadgetsandgizmos.lib.tablet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/** One notification an app shows on a tablet: its id (unique within the app), title, message and when it was posted. */
public record TabletNotification(String id, String title, String message, long postedAt) {
    public TabletNotification {
        id = id == null ? "" : id;
        title = title == null ? "" : title;
        message = message == null ? "" : message;
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", id);
        tag.putString("Title", title);
        tag.putString("Message", message);
        tag.putLong("PostedAt", postedAt);
        return tag;
    }

    /** The notification a tag holds, or null when it has no id. */
    public static @Nullable TabletNotification fromTag(CompoundTag tag) {
        if (tag == null || !tag.contains("Id", Tag.TAG_STRING) || tag.getString("Id").isBlank()) return null;
        return new TabletNotification(tag.getString("Id"), tag.getString("Title"), tag.getString("Message"), tag.getLong("PostedAt"));
    }
}
