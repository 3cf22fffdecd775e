// Stand-in for Minecraft: a supplier that may throw IOException, written from this project's calls; not the real API.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
