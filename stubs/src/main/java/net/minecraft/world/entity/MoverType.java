// Stand-in for Minecraft: what moves an entity, written from this project's calls; not the real API.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER
}
