/*
 * Describes how a control card looks: its grid size, a 24-bit RGB color, an icon resource and the
 * clock settings. The compact constructor replaces missing parts with defaults, so every instance
 * is complete. toTag writes the size as a lower-case name, and fromTag reads it back without
 * regard to case.
 */
package com.solraro.gadgetsandgizmos.lib.tablet;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record ControlCardStyle(ControlCardStyle.Size size, int color, ResourceLocation icon, ClockCardSettings clock) {
    public ControlCardStyle(Size size, int color, ResourceLocation icon) {
        this(size, color, icon, ClockCardSettings.DEFAULT);
    }

    public ControlCardStyle {
        // Null parts become SINGLE, the "redstone" icon and the default clock settings, so toTag
        // never writes a null.
        size = size == null ? Size.SINGLE : size;
        // Drops any alpha or higher bits, so 0xFF123456 is stored as 0x123456.
        color &= 0xFFFFFF;
        icon = icon == null || icon.getPath().isBlank() ? ResourceLocation.withDefaultNamespace("redstone") : icon;
        clock = clock == null ? ClockCardSettings.DEFAULT : clock;
    }

    public enum Size {
        SINGLE(1, 1, "Single"),
        WIDE(2, 1, "Wide"),
        TALL(1, 2, "Tall");

        public final int columns;
        public final int rows;
        public final String label;

        Size(int columns, int rows, String label) {
            this.columns = columns;
            this.rows = rows;
            this.label = label;
        }

        /**
         * Matches enum names ignoring case, so "wide" and "WIDE" both give WIDE; an unknown or
         * empty id gives SINGLE.
         */
        public static Size fromId(String id) {
            for (Size size : values()) {
                if (size.name().equalsIgnoreCase(id)) return size;
            }
            return SINGLE;
        }
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Size", size.name().toLowerCase(Locale.ROOT));
        tag.putInt("Color", color);
        tag.putString("Icon", icon.toString());
        tag.put("Clock", clock.toTag());
        return tag;
    }

    public static ControlCardStyle fromTag(CompoundTag tag) {
        return new ControlCardStyle(
                Size.fromId(tag.getString("Size")),
                tag.contains("Color") ? tag.getInt("Color") : 0x303030,
                ResourceLocation.tryParse(tag.getString("Icon")),
                ClockCardSettings.fromTag(tag.getCompound("Clock"))
        );
    }
}
