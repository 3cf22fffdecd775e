/*
 * Dispatches raw client key, mouse-move, button and scroll input to handlers registered under
 * unique ids. Each dispatch asks handlers in registration order and stops at the first that
 * returns true, which the caller can read as the input being consumed.
 */
package com.solraro.gadgetsandgizmos.lib.client.input;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** Decentralised client input dispatch to registered handlers. */
public final class ClientInputHandlers {
    private static final Map<ResourceLocation, Handler> HANDLERS = new LinkedHashMap<>();
    /**
     * Immutable snapshot rebuilt on every registration and published through a volatile field.
     * Dispatch therefore iterates without locking and never sees a half-updated list.
     */
    private static volatile List<Handler> handlers = List.of();

    private ClientInputHandlers() {}

    public static synchronized void register(ResourceLocation id, Handler handler) {
        Objects.requireNonNull(id);
        Objects.requireNonNull(handler);
        // A duplicate id throws and keeps the earlier handler.
        if (HANDLERS.putIfAbsent(id, handler) != null) {
            throw new IllegalStateException("Input handler already registered: " + id);
        }
        handlers = List.copyOf(HANDLERS.values());
    }

    public static boolean key(int key, int scanCode, int action) {
        for (Handler handler : handlers) {
            if (handler.key(key, scanCode, action)) return true;
        }
        return false;
    }

    public static boolean move(double yaw, double pitch) {
        for (Handler handler : handlers) {
            if (handler.move(yaw, pitch)) return true;
        }
        return false;
    }

    public static boolean button(int button, int action) {
        for (Handler handler : handlers) {
            if (handler.button(button, action)) return true;
        }
        return false;
    }

    public static boolean scroll(double horizontal, double vertical) {
        for (Handler handler : handlers) {
            if (handler.scroll(horizontal, vertical)) return true;
        }
        return false;
    }

    /**
     * Every method defaults to not consuming, so a handler overrides only the input kinds it cares
     * about.
     */
    public interface Handler {
        default boolean key(int key, int scanCode, int action) { return false; }
        default boolean move(double yaw, double pitch) { return false; }
        default boolean button(int button, int action) { return false; }
        default boolean scroll(double horizontal, double vertical) { return false; }
    }
}
