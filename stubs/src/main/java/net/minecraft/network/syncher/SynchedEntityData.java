// Stand-in for Minecraft: an entity's values synced to clients (kept in a map), written from this project's calls; not the real API.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private final Map<Integer, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        return (T) values.get(key.id());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        values.put(key.id(), value);
    }

    /** The values set so far, or null when none is. */
    public java.util.List<DataValue<?>> getNonDefaultValues() {
        if (values.isEmpty()) {
            return null;
        }
        java.util.List<DataValue<?>> out = new java.util.ArrayList<>();
        values.forEach((id, value) -> out.add(new DataValue<>(id, value)));
        return out;
    }

    /** One synced value by its id. */
    public record DataValue<T>(int id, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> key, T value) {
            return new DataValue<>(key.id(), value);
        }
    }
    /** Copies received values in (what a client does with an entity data packet). */
    public void assignValues(java.util.List<DataValue<?>> received) {
        for (DataValue<?> value : received) {
            values.put(value.id(), value.value());
        }
    }
    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger(1000);

    /** A new synced value key for entities of the class (ids are unique across the stand-in). */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner,
            EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement());
    }

    /** Collects an entity's synced values and their defaults. */
    public static class Builder {
        private final SynchedEntityData data = new SynchedEntityData();

        public Builder(Object holder) {
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            data.set(key, value);
            return this;
        }

        public SynchedEntityData build() {
            return data;
        }
    }
}
