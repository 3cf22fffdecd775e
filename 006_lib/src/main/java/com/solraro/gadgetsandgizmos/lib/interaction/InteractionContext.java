package com.solraro.gadgetsandgizmos.lib.interaction;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Thread-local provenance of the interaction currently being processed. Dispatch sites
 * scope the active interaction around their work.
 *
 * <p>Scoping is thread-local and therefore valid only while the work runs synchronously
 * on the originating thread. Work queued for later must capture the
 * {@link InteractionOrigin} explicitly instead of reading the scope.
 */
public final class InteractionContext {
    private static final ThreadLocal<InteractionOrigin> CURRENT = new ThreadLocal<>();
    /** Per-output origin map, set only inside a {@link #runOutputs} scope. */
    private static final ThreadLocal<Map<String, InteractionOrigin>> OUTPUTS = new ThreadLocal<>();

    private InteractionContext() {
    }

    /** The interaction being processed on this thread, or null outside a scope. */
    @Nullable
    public static InteractionOrigin current() {
        return CURRENT.get();
    }

    /**
     * Scopes {@code action} under {@code origin} (null clears it), restoring the previous
     * value afterwards so nested dispatch keeps the right provenance.
     */
    public static void run(@Nullable InteractionOrigin origin, Runnable action) {
        InteractionOrigin previous = CURRENT.get();
        if (origin == null) {
            // A null origin removes the entry, so current() reads null inside the scope.
            CURRENT.remove();
        } else {
            CURRENT.set(origin);
        }
        try {
            action.run();
        } finally {
            // Restoring in finally keeps the outer origin even when the action throws. Calling
            // remove rather than set(null) leaves no entry on the thread.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    /**
     * Scopes {@code action} with a per-output origin map: inside, {@link #runOutput}
     * attributes an action to its own output's origin. The previous map is restored
     * afterwards.
     */
    public static void runOutputs(Map<String, InteractionOrigin> origins, Runnable action) {
        Map<String, InteractionOrigin> previous = OUTPUTS.get();
        // Stores a read-only copy, so later changes to the caller's map do not affect attribution
        // inside the scope.
        OUTPUTS.set(Collections.unmodifiableMap(new LinkedHashMap<>(origins)));
        try {
            action.run();
        } finally {
            if (previous == null) {
                OUTPUTS.remove();
            } else {
                OUTPUTS.set(previous);
            }
        }
    }

    /**
     * Runs {@code action} with the origin mapped to {@code binding} as the current
     * origin; without a {@link #runOutputs} scope or a known binding it runs the action
     * unchanged.
     */
    public static void runOutput(String binding, Runnable action) {
        Map<String, InteractionOrigin> outputs = OUTPUTS.get();
        // An unknown binding keeps the current origin. A binding mapped to null runs with no
        // current origin.
        if (outputs != null && outputs.containsKey(binding)) {
            // Changes only the current origin; the output map stays in place for nested calls.
            run(outputs.get(binding), action);
        } else {
            action.run();
        }
    }
}
