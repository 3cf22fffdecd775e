// Stand-in for Minecraft client: a screen that shows a menu, written from this project's calls; not the real API.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuAccess<T extends AbstractContainerMenu> {
    T getMenu();
}
