// Stand-in for Catnip: a pair of values, written from this project's calls; not the real API.
package net.createmod.catnip.data;

import java.util.Objects;

/**
 * No toString here, so it prints as Object's default; Catnip's shows both values.
 */
public class Pair<F, S> {
    private F first;
    private S second;

    protected Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    public void setFirst(F first) {
        this.first = first;
    }

    public void setSecond(S second) {
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair<?, ?> p && Objects.equals(p.first, first) && Objects.equals(p.second, second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
