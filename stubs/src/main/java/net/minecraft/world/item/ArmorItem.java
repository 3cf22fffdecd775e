// Stand-in for Minecraft: an item worn in an armor slot, written from this project's calls; not the real API.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public ArmorItem(Properties properties) {
        super(properties);
    }
}
