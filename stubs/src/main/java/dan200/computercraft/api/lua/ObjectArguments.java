// Stand-in for CC: Tweaked: Lua arguments held in a Java list, written from this project's calls; not the real API.
package dan200.computercraft.api.lua;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ObjectArguments implements IArguments {
    private final List<Object> values;

    public ObjectArguments(Object... values) {
        this.values = java.util.Arrays.asList(values == null ? new Object[0] : values);
    }

    public ObjectArguments(List<Object> values) {
        this.values = values;
    }

    @Override
    public int count() {
        return values.size();
    }

    @Override
    public Object get(int index) {
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    public Optional<Double> optDouble(int index) throws LuaException {
        Object value = get(index);
        if (value == null) return Optional.empty();
        if (value instanceof Number number) return Optional.of(number.doubleValue());
        // Errors here name only the expected type, unlike CC: Tweaked, whose argument errors also
        // name the type that was given.
        throw new LuaException("bad argument #" + (index + 1) + " (number expected)");
    }

    public Map<?, ?> getTable(int index) throws LuaException {
        if (get(index) instanceof Map<?, ?> table) return table;
        throw new LuaException("bad argument #" + (index + 1) + " (table expected)");
    }
}
