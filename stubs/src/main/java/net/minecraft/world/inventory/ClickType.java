// Stand-in for Minecraft: the kind of a click in a menu, written from this project's calls; not the real API.
package net.minecraft.world.inventory;

public enum ClickType { PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL }
