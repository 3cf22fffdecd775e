/*
 * Converts a list of display elements to and from a compound tag holding an Elements list. Each
 * entry stores Id, Type, Label and a Data compound. Element copies its data on construction and on
 * every access, so write and read never share mutable tags with callers.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Compound-tag schema for presentation display elements. */
public final class PresentationLayout {
    private PresentationLayout() {}

    /** One persisted visual element; its data tag is defensively copied. */
    public record Element(String id, String type, String label, CompoundTag data) {
        public Element {
            // A null data tag fails here with a NullPointerException.
            data = data.copy();
        }

        @Override
        public CompoundTag data() {
            return data.copy();
        }
    }

    public static CompoundTag write(List<Element> elements) {
        ListTag list = new ListTag();
        for (Element element : elements) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", element.id);
            tag.putString("Type", element.type);
            tag.putString("Label", element.label);
            tag.put("Data", element.data.copy());
            list.add(tag);
        }
        CompoundTag result = new CompoundTag();
        result.put("Elements", list);
        return result;
    }

    public static List<Element> read(CompoundTag tag) {
        var result = new ArrayList<Element>();
        for (Tag raw : tag.getList("Elements", Tag.TAG_COMPOUND)) {
            CompoundTag element = (CompoundTag) raw;
            // Missing keys read back as empty strings or an empty Data compound rather than
            // failing.
            result.add(new Element(element.getString("Id"), element.getString("Type"), element.getString("Label"),
                    element.getCompound("Data")));
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }
}
