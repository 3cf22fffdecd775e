package com.solraro.gadgetsandgizmos.lib.control;

import java.util.function.IntSupplier;

/** Writer observations use this scoped raw view to prevent their own output from becoming input. */
public final class ReceiverSignalScope {
    /**
     * Per thread and true by default: receiver signals count everywhere outside sampleSources.
     */
    private static final ThreadLocal<Boolean> RECEIVING = ThreadLocal.withInitial(() -> true);

    private ReceiverSignalScope() {
    }

    public static boolean allowsReceiverSignals() {
        return RECEIVING.get();
    }

    public static int sampleSources(IntSupplier sample) {
        // A nested call keeps the outer scope, so leaving it does not re-enable receivers early.
        if (!RECEIVING.get()) return sample.getAsInt();
        RECEIVING.set(false);
        try {
            return sample.getAsInt();
        } finally {
            // Restored even if the sample throws.
            RECEIVING.set(true);
        }
    }
}
