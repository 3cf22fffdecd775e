// Stand-in for Minecraft: one statistic (a stat type with its value), written from this project's calls; not the real API.
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    public Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Stat<?> s && s.type == type && java.util.Objects.equals(s.value, value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(type, value);
    }
}
