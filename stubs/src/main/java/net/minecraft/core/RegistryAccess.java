// Stand-in for Minecraft: access to the game's registries (for buffers and saves), written from this project's calls; not the real API.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    /** Access that knows no registries. */
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
