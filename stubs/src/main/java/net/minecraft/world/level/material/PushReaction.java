// Stand-in for Minecraft: how a block reacts to a piston, written from this project's calls; not the real API.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    DESTROY
}
