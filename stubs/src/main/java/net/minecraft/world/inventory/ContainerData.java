// Stand-in for Minecraft: a menu's synced integers, written from this project's calls; not the real API.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
