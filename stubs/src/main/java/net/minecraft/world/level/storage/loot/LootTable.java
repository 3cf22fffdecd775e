// Stand-in for Minecraft: a loot table, written from this project's calls; not the real API.
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
