// Stand-in for Minecraft: the client's partial tick, written from this project's calls; not the real API.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** Plain: always at the whole tick. */
    DeltaTracker ONE = runsNormally -> 1.0F;
}
