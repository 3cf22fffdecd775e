// Stand-in for Create: a kind of item storage a contraption can carry, written from this project's calls; not the real API.
package com.simibubi.create.api.contraption.storage.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.level.block.Block;

public class MountedItemStorageType<T extends MountedItemStorage> {
    /** Which storage type each block is carried as. */
    public static final SimpleRegistry<Block, MountedItemStorageType<?>> REGISTRY = new SimpleRegistry<>();

    public final Holder.Reference<MountedItemStorageType<?>> holder;

    public MountedItemStorageType(Holder.Reference<MountedItemStorageType<?>> holder) {
        this.holder = holder;
    }

    /** A plain map from a key to a value. */
    public static final class SimpleRegistry<K, V> {
        private final Map<K, V> values = new HashMap<>();

        public V get(K key) {
            return values.get(key);
        }

        public void register(K key, V value) {
            values.put(key, value);
        }
    }
}
