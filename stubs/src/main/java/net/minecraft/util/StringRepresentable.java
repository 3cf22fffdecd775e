// Stand-in for Minecraft: a value with a serialized name, written from this project's calls; not the real API.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
