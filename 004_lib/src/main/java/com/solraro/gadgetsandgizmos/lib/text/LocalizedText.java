/*
 * Bridges game text components and plain Java values: it flattens translation keys to strings,
 * turns exceptions into displayable text, and stores components in NBT tags and reads them back
 * with the same codec.
 */
package com.solraro.gadgetsandgizmos.lib.text;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

public final class LocalizedText {
    private LocalizedText() {
    }

    /**
     * Resolves a translation key to text.
     */
    public static String get(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /**
     * A UserMessageException keeps its full component; any other error becomes literal text of its
     * message, or empty text when the message is null.
     */
    public static Component message(Throwable error) {
        if (error instanceof UserMessageException message) return message.component();
        return error.getMessage() == null ? Component.empty() : Component.literal(error.getMessage());
    }

    public static void put(CompoundTag tag, String key, Component text) {
        // getOrThrow makes an encoding failure throw instead of writing nothing.
        tag.put(key, ComponentSerialization.CODEC.encodeStart(NbtOps.INSTANCE, text).getOrThrow());
    }

    public static Component read(CompoundTag tag, String key) {
        if (!tag.contains(key)) return Component.empty();
        if (tag.contains(key, Tag.TAG_STRING)) return Component.literal(tag.getString(key));
        // Other tag types, and compound or list data the codec fails to parse, read as empty text
        // instead of throwing.
        if (!tag.contains(key, Tag.TAG_COMPOUND) && !tag.contains(key, Tag.TAG_LIST)) return Component.empty();
        return ComponentSerialization.CODEC.parse(NbtOps.INSTANCE, tag.get(key))
            .result()
            .orElse(Component.empty());
    }
}
