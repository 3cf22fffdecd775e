// Stand-in for Minecraft: how a block is drawn, written from this project's calls; not the real API.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL
}
