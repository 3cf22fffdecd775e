// Stand-in for Minecraft: the NBT format for DataFixerUpper, written from this project's calls; not the real API.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        // A new empty compound here; Minecraft's NbtOps returns the end tag.
        return new CompoundTag();
    }

    @Override
    public Tag createNumeric(Number value) {
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        // Builds a ListTag even for all-byte, all-int or all-long input, which Minecraft turns
        // into array tags; mixed types throw here.
        list.addAll(values);
        return list;
    }

    @Override
    public Tag createMap(Map<Tag, Tag> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach((key, value) -> tag.put(key.getAsString(), value));
        return tag;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (input instanceof CompoundTag compound) {
            Map<U, U> map = new LinkedHashMap<>();
            for (String key : compound.getAllKeys()) map.put(outOps.createString(key), convertTo(outOps, compound.get(key)));
            return outOps.createMap(map);
        }
        if (input instanceof ListTag list) {
            List<U> values = new ArrayList<>();
            for (Tag entry : list) values.add(convertTo(outOps, entry));
            return outOps.createList(values);
        }
        if (input instanceof NumericTag number) return outOps.createNumeric(number.getAsNumber());
        if (input instanceof ByteArrayTag bytes) {
            List<U> values = new ArrayList<>();
            for (byte b : bytes.getAsByteArray()) values.add(outOps.createNumeric(b));
            return outOps.createList(values);
        }
        if (input instanceof IntArrayTag ints) {
            List<U> values = new ArrayList<>();
            for (int i : ints.getAsIntArray()) values.add(outOps.createNumeric(i));
            return outOps.createList(values);
        }
        if (input instanceof LongArrayTag longs) {
            List<U> values = new ArrayList<>();
            for (long l : longs.getAsLongArray()) values.add(outOps.createNumeric(l));
            return outOps.createList(values);
        }
        return input == null ? outOps.empty() : outOps.createString(input.getAsString());
    }
}
