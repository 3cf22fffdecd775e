// Stand-in for Minecraft: the kinds of data an item stack can hold, written from this project's calls; not the real API.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<net.minecraft.world.item.component.WritableBookContent> WRITABLE_BOOK_CONTENT = new DataComponentType<>("minecraft:writable_book_content");
    public static final DataComponentType<net.minecraft.world.item.component.WrittenBookContent> WRITTEN_BOOK_CONTENT = new DataComponentType<>("minecraft:written_book_content");
    /** Free-form NBT a mod keeps on a stack. */
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data");
    /** The name a stack shows instead of its item's name. */
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name");

    /** The items a container item holds. */
    public static final DataComponentType<net.minecraft.world.item.component.ItemContainerContents> CONTAINER = new DataComponentType<>("minecraft:container");
    /** The enchantments an enchanted book stores. */
    public static final DataComponentType<net.minecraft.world.item.enchantment.ItemEnchantments> STORED_ENCHANTMENTS = new DataComponentType<>("minecraft:stored_enchantments");
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>("minecraft:damage");
    public static final DataComponentType<Integer> MAX_DAMAGE = new DataComponentType<>("minecraft:max_damage");

    /** The dye colour of a dyeable item. */
    public static final DataComponentType<net.minecraft.world.item.component.DyedItemColor> DYED_COLOR = new DataComponentType<>("minecraft:dyed_color");

    /** The player profile of a player head. */
    public static final DataComponentType<net.minecraft.world.item.component.ResolvableProfile> PROFILE = new DataComponentType<>("minecraft:profile");

    /** The song a record item plays in a jukebox. */
    public static final DataComponentType<net.minecraft.world.item.JukeboxPlayable> JUKEBOX_PLAYABLE = new DataComponentType<>("minecraft:jukebox_playable");

    /** Block entity data an item places with its block (with the block entity type's "id"). */
    public static final DataComponentType<net.minecraft.world.item.component.CustomData> BLOCK_ENTITY_DATA = new DataComponentType<>("minecraft:block_entity_data");

    private DataComponents() {
    }
}
