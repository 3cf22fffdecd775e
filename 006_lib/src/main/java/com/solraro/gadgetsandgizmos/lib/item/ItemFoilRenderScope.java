package com.solraro.gadgetsandgizmos.lib.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * Thread-local, item-keyed overrides for whether an item's rendering gets foil (glint).
 * Unrelated items remain unaffected.
 */
public final class ItemFoilRenderScope {
    /**
     * The map exists only while an override is active on this thread.
     */
    private static final ThreadLocal<Map<Item, Boolean>> OVERRIDES = new ThreadLocal<>();

    private ItemFoilRenderScope() {
    }

    @Nullable
    public static Boolean overrideFor(Item item) {
        var overrides = OVERRIDES.get();
        // Null means no override applies to this item.
        return overrides == null ? null : overrides.get(item);
    }

    /**
     * Suppresses foil for {@code item} until this call returns. Nesting-safe: the previous
     * override is restored afterwards.
     */
    public static void withoutFoil(Item item, Runnable render) {
        var itemKey = Objects.requireNonNull(item, "item");
        var renderer = Objects.requireNonNull(render, "render");
        Map<Item, Boolean> overrides = OVERRIDES.get();
        if (overrides == null) {
            // Keyed by identity: Item instances are compared as objects, not with equals.
            overrides = new IdentityHashMap<>();
            OVERRIDES.set(overrides);
        }
        // previous is FALSE when nested on the same item and null at the outermost call.
        Boolean previous = overrides.put(itemKey, Boolean.FALSE);
        try {
            renderer.run();
        } finally {
            if (previous == null) {
                overrides.remove(itemKey);
            } else {
                overrides.put(itemKey, previous);
            }
            // Drops the thread-local once the last override is gone.
            if (overrides.isEmpty()) {
                OVERRIDES.remove();
            }
        }
    }
}
