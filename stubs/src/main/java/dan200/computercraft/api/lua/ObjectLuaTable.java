// Stand-in for CC: Tweaked: a Lua table backed by a Java map, written from this project's calls; not the real API.
package dan200.computercraft.api.lua;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public class ObjectLuaTable extends AbstractMap<Object, Object> implements LuaTable<Object, Object> {
    private final Map<Object, Object> map;

    public ObjectLuaTable(Map<?, ?> map) {
        this.map = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(map));
    }

    @Override
    public Set<Entry<Object, Object>> entrySet() {
        return map.entrySet();
    }
}
