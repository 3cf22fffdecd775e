// Stand-in for Minecraft: a dye item of one colour, written from this project's calls; not the real API.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

public class DyeItem extends Item {
    private static final Map<DyeColor, DyeItem> BY_COLOR = new EnumMap<>(DyeColor.class);
    private final DyeColor dyeColor;

    public DyeItem(DyeColor dyeColor, Item.Properties properties) {
        super(properties);
        this.dyeColor = dyeColor;
        BY_COLOR.put(dyeColor, this);
    }

    public DyeColor getDyeColor() {
        return dyeColor;
    }

    /** The dye item of the colour (made on first use). */
    public static DyeItem byColor(DyeColor color) {
        DyeItem item = BY_COLOR.get(color);
        return item != null ? item : new DyeItem(color, new Item.Properties());
    }
}
