// Stand-in for NeoForge: light levels kept per position beside the block states, written from this project's calls; not the real API.
package net.neoforged.neoforge.common.world;

import net.minecraft.core.BlockPos;

public interface AuxiliaryLightManager {
    void setLightAt(BlockPos pos, int value);

    int getLightAt(BlockPos pos);

    default void removeLightAt(BlockPos pos) {
        setLightAt(pos, 0);
    }
}
