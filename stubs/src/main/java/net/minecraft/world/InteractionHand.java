// Stand-in for Minecraft: the hand a player uses, written from this project's calls; not the real API.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
