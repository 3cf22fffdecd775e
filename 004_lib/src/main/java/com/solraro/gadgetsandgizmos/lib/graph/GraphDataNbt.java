/*
 * Converts NBT compounds to GraphDataValue trees and back, keeping every tag's exact kind: numbers
 * keep their width, arrays stay arrays, compounds keep their field order.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.graph.edit.GraphDataValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Converts NBT tags into GraphDataValue trees and back by recursion. fromTag picks a case by the
 * tag's class, and fromCompound and the list case call it for each child; toTag and toCompound
 * walk the value tree the other way. Compound keys are copied in the order getAllKeys yields them,
 * and CompoundValue keeps that order. Each numeric tag becomes a NumericValue marked with its
 * NumberKind, so toTag can rebuild a tag of the same width. Tags with no case of their own,
 * StringTag among them, come back as a StringValue of getAsString.
 */
public final class GraphDataNbt {
    private GraphDataNbt() {
    }

    public static GraphDataValue.CompoundValue fromCompound(CompoundTag tag) {
        Map<String, GraphDataValue> values = new LinkedHashMap<>();
        // A null tag yields an empty compound rather than an error, and each child tag is
        // converted through fromTag.
        if (tag != null) for (String key : tag.getAllKeys()) values.put(key, fromTag(tag.get(key)));
        return new GraphDataValue.CompoundValue(values);
    }

    public static CompoundTag toCompound(GraphDataValue.CompoundValue value) {
        CompoundTag tag = new CompoundTag();
        // Entries are put in the value's map order, and toTag recurses into nested compounds and
        // lists.
        value.values().forEach((key, entry) -> tag.put(key, toTag(entry)));
        return tag;
    }

    public static GraphDataValue fromTag(Tag tag) {
        return switch (tag) {
            case CompoundTag compound -> fromCompound(compound);
            // Elements convert one by one and keep their list order.
            case ListTag list -> new GraphDataValue.ListValue(list.stream().map(GraphDataNbt::fromTag).toList());
            case ByteTag value -> new GraphDataValue.NumericValue(GraphDataValue.NumberKind.BYTE, value.getAsByte());
            case ShortTag value -> new GraphDataValue.NumericValue(GraphDataValue.NumberKind.SHORT, value.getAsShort());
            case IntTag value -> new GraphDataValue.NumericValue(GraphDataValue.NumberKind.INT, value.getAsInt());
            case LongTag value -> new GraphDataValue.NumericValue(GraphDataValue.NumberKind.LONG, value.getAsLong());
            case FloatTag value -> new GraphDataValue.NumericValue(GraphDataValue.NumberKind.FLOAT, value.getAsFloat());
            case DoubleTag value -> new GraphDataValue.NumericValue(GraphDataValue.NumberKind.DOUBLE, value.getAsDouble());
            // Byte arrays are boxed by hand because Arrays.stream has no byte[] overload, unlike
            // the int and long arrays below.
            case ByteArrayTag value -> {
                List<Byte> bytes = new ArrayList<>();
                for (byte entry : value.getAsByteArray()) bytes.add(entry);
                yield new GraphDataValue.ByteArrayValue(bytes);
            }
            case IntArrayTag value -> new GraphDataValue.IntArrayValue(java.util.Arrays.stream(value.getAsIntArray()).boxed().toList());
            case LongArrayTag value -> new GraphDataValue.LongArrayValue(java.util.Arrays.stream(value.getAsLongArray()).boxed().toList());
            // Any other tag kind, strings included, becomes text, which toTag writes back as a
            // StringTag.
            default -> new GraphDataValue.StringValue(tag.getAsString());
        };
    }

    public static Tag toTag(GraphDataValue value) {
        return switch (value) {
            case GraphDataValue.StringValue string -> StringTag.valueOf(string.value());
            // The stored Number is narrowed to its recorded kind, so NumericValue(INT, 3.7)
            // becomes IntTag 3, and an out-of-range value wraps: BYTE with 300 gives 44.
            case GraphDataValue.NumericValue numeric -> switch (numeric.kind()) {
                case BYTE -> ByteTag.valueOf(numeric.value().byteValue());
                case SHORT -> ShortTag.valueOf(numeric.value().shortValue());
                case INT -> IntTag.valueOf(numeric.value().intValue());
                case LONG -> LongTag.valueOf(numeric.value().longValue());
                case FLOAT -> FloatTag.valueOf(numeric.value().floatValue());
                case DOUBLE -> DoubleTag.valueOf(numeric.value().doubleValue());
            };
            case GraphDataValue.ListValue list -> {
                ListTag tag = new ListTag();
                list.values().forEach(entry -> tag.add(toTag(entry)));
                yield tag;
            }
            case GraphDataValue.CompoundValue compound -> toCompound(compound);
            case GraphDataValue.ByteArrayValue bytes -> {
                byte[] data = new byte[bytes.values().size()];
                // Each element is unboxed into the primitive array; ByteArrayValue's List.copyOf
                // already refuses null elements.
                for (int index = 0; index < data.length; index++) data[index] = bytes.values().get(index);
                yield new ByteArrayTag(data);
            }
            // Int and long lists are unboxed into primitive arrays in their order.
            case GraphDataValue.IntArrayValue ints -> new IntArrayTag(ints.values().stream().mapToInt(Integer::intValue).toArray());
            case GraphDataValue.LongArrayValue longs -> new LongArrayTag(longs.values().stream().mapToLong(Long::longValue).toArray());
        };
    }
}
