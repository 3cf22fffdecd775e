// Stand-in for EMI: how two stacks of one item are told apart, written from this project's calls; not the real API.
package dev.emi.emi.api.stack;

import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.ToIntFunction;

public final class Comparison {
    private static final Comparison DEFAULT = new Comparison((a, b) -> true, stack -> 0);
    private static final Comparison COMPONENTS = new Comparison(
        (a, b) -> Objects.equals(a.getItemStack().getComponentsPatch(), b.getItemStack().getComponentsPatch()),
        stack -> Objects.hashCode(stack.getItemStack().getComponentsPatch()));
    private final BiPredicate<EmiStack, EmiStack> predicate;
    private final ToIntFunction<EmiStack> hash;

    private Comparison(BiPredicate<EmiStack, EmiStack> predicate, ToIntFunction<EmiStack> hash) {
        this.predicate = predicate;
        this.hash = hash;
    }

    public static Comparison of(BiPredicate<EmiStack, EmiStack> predicate, ToIntFunction<EmiStack> hash) {
        return new Comparison(predicate, hash);
    }

    public static Comparison of(BiPredicate<EmiStack, EmiStack> predicate) {
        return new Comparison(predicate, stack -> 0);
    }

    /** Stacks differ when their data components differ. */
    public static Comparison compareComponents() {
        return COMPONENTS;
    }

    public static Comparison defaultComparison() {
        return DEFAULT;
    }

    public boolean compare(EmiStack a, EmiStack b) {
        return predicate.test(a, b);
    }
}
