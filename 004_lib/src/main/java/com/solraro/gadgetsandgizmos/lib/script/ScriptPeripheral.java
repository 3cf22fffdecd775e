/*
 * Describes one peripheral by name, type, aliases, method names and references, and round-trips it
 * through an NBT compound tag.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public record ScriptPeripheral(String name, String type, List<String> aliases, List<String> methods,
                               List<String> references) {
    public ScriptPeripheral {
        // Duplicates are dropped and the lists sorted, so equal inputs give equal records whatever
        // their order.
        aliases = aliases.stream().distinct().sorted().toList();
        methods = methods.stream().distinct().sorted().toList();
        references = references.stream().distinct().sorted().toList();
    }

    public boolean accepts(String val) {
        return name.equals(val) || aliases.contains(val);
    }

    public String preferredName() {
        // Because aliases are sorted, this returns the alphabetically first alias.
        return aliases.isEmpty() ? name : aliases.getFirst();
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", name);
        tag.putString("Type", type);
        tag.put("Aliases", strings(aliases));
        tag.put("Methods", strings(methods));
        tag.put("References", strings(references));
        return tag;
    }

    /**
     * Lists pass through the constructor again, so a decoded record is normalized in the same way.
     */
    public static ScriptPeripheral fromTag(CompoundTag tag) {
        return new ScriptPeripheral(tag.getString("Name"), tag.getString("Type"), strings(tag, "Aliases"),
                strings(tag, "Methods"), strings(tag, "References"));
    }

    private static ListTag strings(List<String> vals) {
        ListTag res = new ListTag();
        vals.forEach(val -> res.add(StringTag.valueOf(val)));
        return res;
    }

    private static List<String> strings(CompoundTag tag, String key) {
        return tag.getList(key, Tag.TAG_STRING).stream().map(Tag::getAsString).toList();
    }
}
