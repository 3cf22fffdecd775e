/*
 * Picks the port name a node should read. preferred is used when it is connected, when Defaults
 * holds a compound under it, or when data has a numeric or string property with its capitalised
 * name; otherwise fallback.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class GraphInputDefaults {
    private GraphInputDefaults() {
    }

    public static String selectPort(CompoundTag data, String preferred, String fallback, boolean connected) {
        if (connected || data.getCompound("Defaults").contains(preferred, Tag.TAG_COMPOUND))
            return preferred;
        if (preferred.isEmpty())
            return fallback;
        // For example, "rate" is checked as the property "Rate". The empty case returns earlier
        // because charAt would throw.
        String property = Character.toUpperCase(preferred.charAt(0)) + preferred.substring(1);

        return data.contains(property, Tag.TAG_DOUBLE)
                || data.contains(property, Tag.TAG_INT)
                || data.contains(property, Tag.TAG_FLOAT)
                || data.contains(property, Tag.TAG_BYTE)
                || data.contains(property, Tag.TAG_STRING) ? preferred : fallback;
    }
}
