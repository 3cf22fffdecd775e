// Stand-in for Minecraft: the game difficulty, written from this project's calls; not the real API.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    public int getId() {
        return ordinal();
    }
}
