// Stand-in for Minecraft: writes a value to a buffer from the value's own method, written from this project's calls; not the real API.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
