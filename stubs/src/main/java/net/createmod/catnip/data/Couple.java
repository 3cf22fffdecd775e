// Stand-in for Catnip: a pair of two values of one type, written from this project's calls; not the real API.
package net.createmod.catnip.data;

/**
 * Not a subclass of Pair here, unlike Catnip's Couple, so a Couple cannot stand where a Pair is
 * expected.
 */
public class Couple<T> {
    private T first;
    private T second;

    protected Couple(T first, T second) {
        this.first = first;
        this.second = second;
    }

    public static <T> Couple<T> create(T first, T second) {
        return of(first, second);
    }

    public static <T> Couple<T> of(T first, T second) {
        return new Couple<>(first, second);
    }

    public T getFirst() {
        return first;
    }

    public T getSecond() {
        return second;
    }

    public void setFirst(T first) {
        this.first = first;
    }

    public void setSecond(T second) {
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Couple<?> c && java.util.Objects.equals(c.first, first) && java.util.Objects.equals(c.second, second);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
