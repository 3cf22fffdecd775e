// Stand-in for Minecraft: the kinds of data an item stack can hold, written from this project's calls; not the real API.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    /** Free-form NBT a mod keeps on a stack. */
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data");
    /** The name a stack shows instead of its item's name. */
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name");

    private DataComponents() {
    }
}
