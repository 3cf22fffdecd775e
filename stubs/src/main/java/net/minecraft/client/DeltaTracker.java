// Stand-in for Minecraft: the client's partial tick, written from this project's calls; not the real API.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** Game ticks passed since the last frame (plain: one). */
    default float getGameTimeDeltaTicks() {
        return 1.0F;
    }

    /** Plain: always at the whole tick. */
    DeltaTracker ONE = runsNormally -> 1.0F;
}
