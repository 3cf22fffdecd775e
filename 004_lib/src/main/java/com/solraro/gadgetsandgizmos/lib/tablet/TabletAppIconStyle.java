/*
 * The look of an app icon on the tablet: a 24-bit RGB color, an item id and a forceFallback flag.
 * fromJson merges a JSON object over a fallback style, checks each field it finds and throws
 * IllegalArgumentException on malformed input. toJson and toTag, with fromTag, convert to JSON and
 * NBT.
 */
package com.solraro.gadgetsandgizmos.lib.tablet;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record TabletAppIconStyle(int color, ResourceLocation item, boolean forceFallback) {
    public TabletAppIconStyle {
        // Masks the color to 24 bits, so any alpha byte is dropped.
        color &= 0xFFFFFF;
        Objects.requireNonNull(item, "item");
    }

    public static TabletAppIconStyle defaults(TabletAppDefinition app) {
        return new TabletAppIconStyle(app.accentColor(), ResourceLocation.withDefaultNamespace("paper"), false);
    }

    public static TabletAppIconStyle fromJson(JsonObject object, TabletAppIconStyle fallback) {
        // A null object returns the fallback unchanged, and any field missing from the object
        // takes its value from the fallback.
        if (object == null) return fallback;

        if (object.has("color") && !object.get("color").isJsonPrimitive()) {
            throw new IllegalArgumentException("Icon color must be #RRGGBB");
        }
        String hex = object.has("color") ? object.get("color").getAsString() : null;
        // Only the exact #RRGGBB form is accepted: "#1a2B3c" passes, but "1a2b3c" or "#abc"
        // throws.
        if (hex != null && !hex.matches("#[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("Icon color must be #RRGGBB");
        }

        // An unparsable item string gives null from tryParse and is rejected on the next line, so
        // a bad item is never replaced by the fallback item without notice.
        if (object.has("item") && !object.get("item").isJsonPrimitive()) {
            throw new IllegalArgumentException("Invalid icon item id");
        }
        ResourceLocation item = object.has("item") ? ResourceLocation.tryParse(object.get("item").getAsString()) : fallback.item();
        if (item == null) throw new IllegalArgumentException("Invalid icon item id");
        // The type check runs before getAsBoolean, so a string such as "true" or a nested object
        // is rejected instead of being read loosely.
        if (object.has("force_fallback") && (!object.get("force_fallback").isJsonPrimitive() || !object.getAsJsonPrimitive("force_fallback").isBoolean())) {
            throw new IllegalArgumentException("force_fallback must be a boolean");
        }

        return new TabletAppIconStyle(
                hex == null ? fallback.color() : Integer.parseInt(hex.substring(1), 16),
                item,
                object.has("force_fallback") ? object.get("force_fallback").getAsBoolean() : fallback.forceFallback()
        );
    }

    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        // Always writes six upper-case hex digits with zero padding, so 0x00ff00 becomes
        // "#00FF00", a form fromJson accepts again.
        object.addProperty("color", String.format(Locale.ROOT, "#%06X", color));
        object.addProperty("item", item.toString());
        object.addProperty("force_fallback", forceFallback);
        return object;
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Color", color);
        tag.putString("Item", item.toString());
        tag.putBoolean("ForceFallback", forceFallback);
        return tag;
    }

    public static TabletAppIconStyle fromTag(CompoundTag tag) {
        // Unlike fromJson, an unreadable item here falls back to "paper" instead of throwing, and
        // missing keys read as 0 and false.
        ResourceLocation item = ResourceLocation.tryParse(tag.getString("Item"));
        return new TabletAppIconStyle(
                tag.getInt("Color"),
                item == null ? ResourceLocation.withDefaultNamespace("paper") : item,
                tag.getBoolean("ForceFallback")
        );
    }
}
