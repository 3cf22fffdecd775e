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
}
