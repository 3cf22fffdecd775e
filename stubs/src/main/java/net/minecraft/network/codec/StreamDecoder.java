// Stand-in for Minecraft: reads a value from a buffer, written from this project's calls; not the real API.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
