// Stand-in for Minecraft: a chunk section's values stored as indices into a palette, written from this project's calls; not the real API.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.SimpleBitStorage;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    /** How values are laid out: SECTION_STATES is 16x16x16 block states, at least 4 bits each. */
    public enum Strategy {
        SECTION_STATES(4, 4096), SECTION_BIOMES(1, 64);

        private final int minBits;
        private final int size;

        Strategy(int minBits, int size) {
            this.minBits = minBits;
            this.size = size;
        }

        int index(int x, int y, int z) {
            int side = size == 4096 ? 16 : 4;
            return (y * side + z) * side + x;
        }
    }

    private final java.util.List<T> palette;
    private final SimpleBitStorage storage;
    private final Strategy strategy;

    private PalettedContainer(java.util.List<T> palette, SimpleBitStorage storage, Strategy strategy) {
        this.palette = palette;
        this.storage = storage;
        this.strategy = strategy;
    }

    @Override
    public T get(int x, int y, int z) {
        if (storage == null) return palette.get(0);
        int id = storage.get(strategy.index(x & 15, y & 15, z & 15));
        return id < palette.size() ? palette.get(id) : palette.get(0);
    }

    /**
     * Reads a saved container ({palette: [...], data: long[]}) from NBT: each palette entry through
     * the value codec, the data as indices packed with max(minBits, ceillog2(palette size)) bits;
     * a one-entry palette needs no data. Other formats are refused.
     */
    public static <T> Codec<PalettedContainerRO<T>> codecRO(net.minecraft.core.IdMapper<T> registry, Codec<T> codec,
            Strategy strategy, T defaultValue) {
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <R> DataResult<PalettedContainerRO<T>> parse(DynamicOps<R> ops, R input) {
                if (!(ops instanceof NbtOps) || !(input instanceof CompoundTag tag)) return DataResult.error(() -> "Not a container tag");
                java.util.List<T> values = new java.util.ArrayList<>();
                for (Tag entry : tag.getList("palette", Tag.TAG_COMPOUND)) {
                    DataResult<T> value = codec.parse((DynamicOps<Tag>) (DynamicOps<?>) ops, entry);
                    if (value.result().isEmpty()) return DataResult.error(() -> "Bad palette entry " + entry);
                    values.add(value.result().get());
                }
                if (values.isEmpty()) values.add(defaultValue);
                if (values.size() == 1) return DataResult.success(new PalettedContainer<>(values, null, strategy));
                int bits = Math.max(strategy.minBits, net.minecraft.util.Mth.ceillog2(values.size()));
                try {
                    return DataResult.success(new PalettedContainer<>(values,
                            new SimpleBitStorage(bits, strategy.size, tag.getLongArray("data")), strategy));
                } catch (IllegalArgumentException err) {
                    return DataResult.error(err::getMessage);
                }
            }
        };
    }
}
