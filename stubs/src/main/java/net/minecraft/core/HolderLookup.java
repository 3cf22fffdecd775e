// Stand-in for Minecraft: lookup of registry holders, written from this project's calls; not the real API.
package net.minecraft.core;

public interface HolderLookup {
    /** The registries a save or packet is read and written with. */
    interface Provider {
    }
}
