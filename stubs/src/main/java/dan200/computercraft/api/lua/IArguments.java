// Stand-in for CC: Tweaked: the arguments of a Lua call, written from this project's calls; not the real API.
package dan200.computercraft.api.lua;

public interface IArguments {
    int count();

    Object get(int index) throws LuaException;

    default String getString(int index) throws LuaException {
        Object value = get(index);
        if (value instanceof String text) return text;
        throw new LuaException("bad argument #" + (index + 1) + " (string expected)");
    }

    default java.nio.ByteBuffer getBytes(int index) throws LuaException {
        Object value = get(index);
        if (value instanceof String text) return java.nio.ByteBuffer.wrap(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        if (value instanceof byte[] bytes) return java.nio.ByteBuffer.wrap(bytes);
        throw new LuaException("bad argument #" + (index + 1) + " (string expected)");
    }

    default double getDouble(int index) throws LuaException {
        if (get(index) instanceof Number number) return number.doubleValue();
        throw new LuaException("bad argument #" + (index + 1) + " (number expected)");
    }

    default int getInt(int index) throws LuaException {
        return (int) getDouble(index);
    }

    /** Every argument, in order. */
    default Object[] getAll() throws LuaException {
        Object[] values = new Object[count()];
        for (int i = 0; i < values.length; i++) values[i] = get(i);
        return values;
    }

    /** The arguments after the first count. */
    default IArguments drop(int count) throws LuaException {
        Object[] all = getAll();
        return of(java.util.Arrays.copyOfRange(all, Math.min(count, all.length), all.length));
    }

    /** Marks the arguments as kept beyond the call (array-backed ones need nothing). */
    default IArguments escapes() {
        return this;
    }

    /** Arguments held in an array. */
    static IArguments of(Object... values) {
        return new IArguments() {
            @Override
            public int count() {
                return values.length;
            }

            @Override
            public Object get(int index) {
                return index >= 0 && index < values.length ? values[index] : null;
            }
        };
    }
}
