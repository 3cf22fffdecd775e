// Stand-in for Create: an item's tooltip description, read from the language file, written from this project's calls; not the real API.
package com.simibubi.create.foundation.item;

import java.util.List;
import net.createmod.catnip.lang.FontHelper;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class ItemDescription {
    private final List<Component> lines;

    public ItemDescription(List<Component> lines) {
        this.lines = List.copyOf(lines);
    }

    /** The description under "<item key>.tooltip.summary", or null when the language has none. */
    public static ItemDescription create(ItemLike item, FontHelper.Palette palette) {
        String key = item.asItem().getDescriptionId() + ".tooltip.summary";
        Language language = Language.getInstance();
        if (!language.has(key)) return null;
        return new ItemDescription(List.of(Component.literal(language.getOrDefault(key, key))));
    }

    public List<Component> getCurrentLines() {
        return lines;
    }
}
