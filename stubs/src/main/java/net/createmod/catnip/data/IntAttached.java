// Stand-in for Catnip: a value with an int attached, written from this project's calls; not the real API.
package net.createmod.catnip.data;

public class IntAttached<V> extends Pair<Integer, V> {
    protected IntAttached(Integer first, V second) {
        super(first, second);
    }

    public static <V> IntAttached<V> with(int number, V value) {
        return new IntAttached<>(number, value);
    }

    public V getValue() {
        return getSecond();
    }
}
