// Stand-in for Minecraft: the key of one kind of data an item stack can hold, written from this project's calls; not the real API.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
