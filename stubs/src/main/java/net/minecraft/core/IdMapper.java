// Stand-in for Minecraft: a two-way map of values and small numeric ids, written from this project's calls; not the real API.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class IdMapper<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    /** The value's id, given out when first asked for. */
    public synchronized int getOrAdd(T value) {
        Integer id = ids.get(value);
        if (id != null) return id;
        values.add(value);
        ids.put(value, values.size() - 1);
        return values.size() - 1;
    }

    public synchronized int getId(T value) {
        return ids.getOrDefault(value, -1);
    }

    /** The value with the id, or null. */
    public synchronized T byId(int id) {
        return id >= 0 && id < values.size() ? values.get(id) : null;
    }
}
