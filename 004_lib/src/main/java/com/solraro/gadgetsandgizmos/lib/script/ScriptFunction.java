/*
 * A reusable script function kept in a library: its id and its definition data (the source text
 * and port layout live in data). toTag and fromTag give the stored form {Id, Data}.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import net.minecraft.nbt.CompoundTag;

public record ScriptFunction(String id, CompoundTag data) {
    public ScriptFunction {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("A script function id is required");
        data = data == null ? new CompoundTag() : data.copy();
    }

    @Override
    public CompoundTag data() {
        return data.copy();
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", id);
        tag.put("Data", data.copy());
        return tag;
    }

    public static ScriptFunction fromTag(CompoundTag tag) {
        return new ScriptFunction(tag.getString("Id"), tag.getCompound("Data"));
    }
}
