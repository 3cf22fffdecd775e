// Stand-in for Minecraft: writes a value to a buffer, written from this project's calls; not the real API.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
