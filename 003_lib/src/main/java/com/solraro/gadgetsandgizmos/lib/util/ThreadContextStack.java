/*
 * Gives each thread its own stack, lazily seeded with one supplier value, so current returns the
 * innermost value pushed on that thread. Callers must pair each push with a pop on the same
 * thread; the seeded value can never be popped.
 */
package com.solraro.gadgetsandgizmos.lib.util;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.function.Supplier;

/** Per-thread stack of context values above a fixed initial value. */
public final class ThreadContextStack<T> {
    private final ThreadLocal<ArrayDeque<T>> values;

    public ThreadContextStack(Supplier<? extends T> initial) {
        Objects.requireNonNull(initial);
        values = ThreadLocal.withInitial(() -> {
            ArrayDeque<T> stack = new ArrayDeque<>();
            // Runs on each thread's first access; a null supplier result throws there.
            stack.push(Objects.requireNonNull(initial.get()));
            return stack;
        });
    }

    public T current() {
        // ArrayDeque.push inserts at the head, so getFirst is the latest pushed value.
        return values.get().getFirst();
    }

    public void push(T val) {
        values.get().push(Objects.requireNonNull(val));
    }

    public void pop() {
        ArrayDeque<T> stack = values.get();
        // A size of one means only the seed remains.
        if (stack.size() == 1) {
            throw new IllegalStateException("The initial context cannot be removed");
        }
        stack.pop();
    }
}
