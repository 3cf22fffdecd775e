// Stand-in for CC: Tweaked: the values a Lua-callable method returns, written from this project's calls; not the real API.
package dan200.computercraft.api.lua;

public final class MethodResult {
    private final Object[] result;

    private MethodResult(Object[] result) {
        this.result = result;
    }

    public static MethodResult of(Object... values) {
        return new MethodResult(values == null ? new Object[0] : values.clone());
    }

    /** Waits for the event (any event when null), then hands its values to the callback. */
    public static MethodResult pullEvent(String filter, ILuaCallback callback) {
        return new MethodResult(new Object[0]);
    }

    public Object[] getResult() {
        return result.clone();
    }
}
