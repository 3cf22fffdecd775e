// Stand-in for Minecraft: a double-precision position, written from this project's calls; not the real API.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
