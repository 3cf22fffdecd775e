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

    private ILuaCallback callback;
    private String pulledEvent;

    /** Waits for the event (any event when null), then hands its values to the callback. */
    public static MethodResult pullEvent(String filter, ILuaCallback callback) {
        MethodResult result = new MethodResult(new Object[0]);
        result.pulledEvent = filter;
        result.callback = callback;
        return result;
    }

    /** The callback of a pullEvent result, or null. */
    public ILuaCallback getCallback() {
        return callback;
    }

    /** The event a pullEvent result waits for, or null. */
    public String getPulledEvent() {
        return pulledEvent;
    }

    public Object[] getResult() {
        return result.clone();
    }
}
