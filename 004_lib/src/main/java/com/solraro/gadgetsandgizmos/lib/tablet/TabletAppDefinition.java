/*
 * A tablet app as the launcher lists it: its id, title and description, its icon texture, its
 * accent colour (0xRRGGBB) and its tabs in order.
 */
package com.solraro.gadgetsandgizmos.lib.tablet;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public record TabletAppDefinition(ResourceLocation id, Component title, Component description, ResourceLocation icon,
                                  int accentColor, List<TabletTabDefinition> tabs) {
    public TabletAppDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(description, "description");
        Objects.requireNonNull(icon, "icon");
        accentColor &= 0xFFFFFF;
        tabs = List.copyOf(tabs);
    }
}
