// Stand-in for Minecraft: a text with an optional chat-filtered version, written from this project's calls; not the real API.
package net.minecraft.server.network;

public record Filterable<T>(T raw, java.util.Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, java.util.Optional.empty());
    }

    /** The filtered text when asked for and present, else the raw one. */
    public T get(boolean filter) {
        return filter ? filtered.orElse(raw) : raw;
    }
}
