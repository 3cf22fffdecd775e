// Stand-in for Minecraft: the slots an entity wears or holds items in, written from this project's calls; not the real API.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD,
    BODY
}
