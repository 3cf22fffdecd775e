// Stand-in for EMI: the running EMI's index and screens, written from this project's calls; not the real API.
package dev.emi.emi.api;

import dev.emi.emi.api.stack.EmiStack;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EmiApi {
    private static final List<EmiStack> INDEX = new CopyOnWriteArrayList<>();

    private EmiApi() {
    }

    /** Every stack in the index (what plugins added). */
    public static List<EmiStack> getIndexStacks() {
        return INDEX;
    }
}
