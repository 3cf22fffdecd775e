// Stand-in for Create: the menu of a train schedule item (its held stack is the content holder), written from this project's calls; not the real API.
package com.simibubi.create.content.trains.schedule;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class ScheduleMenu extends AbstractContainerMenu {
    public final ItemStack contentHolder;

    public ScheduleMenu(MenuType<?> type, int id, ItemStack contentHolder) {
        super(type, id);
        this.contentHolder = contentHolder;
    }
}
