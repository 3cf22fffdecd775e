// Stand-in for Minecraft: an enchantment (data-driven; the stand-in knows none), written from this project's calls; not the real API.
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
