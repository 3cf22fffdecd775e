/*
 * Builds a selection list of every .png under the "textures" root across all namespaces and opens
 * it in a PaintedSelectionModal with image thumbnails. catalog turns each resource location into
 * an entry whose id is the full location string. open preselects the initial texture and parses
 * the first chosen id back into a ResourceLocation for the caller.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;

/** Selection modal listing the PNG textures found under the "textures" resource root. */
public final class TexturePickerModal {
    private TexturePickerModal() {}

    /**
     * Each entry carries the full id, the path as its label, an empty item, search data, and two
     * tooltip lines holding the full id and the namespace. For example,
     * "minecraft:textures/block/stone.png" is searchable by its path segments textures, block and
     * stone.png.
     */
    public static List<PaintedSelectionModal.Entry> catalog(ResourceManager resources) {
        // Sorting by resource location gives a stable order whatever order the resource manager
        // returns.
        return resources.listResources("textures", id -> id.getPath().endsWith(".png"))
                .keySet().stream().sorted().map(id -> new PaintedSelectionModal.Entry(id.toString(),
                Component.literal(id.getPath()), ItemStack.EMPTY,
                new ItemSearchQuery.Entry(id.toString(), id.getPath(), id.getNamespace(), Arrays.asList(id.getPath().split("/"))),
                List.of(Component.literal(id.toString()), Component.literal(id.getNamespace())))).toList();
    }

    public static PaintedSelectionModal open(PaintedSelectionModal.Appearance appearance, Font font, Component title,
                                             ResourceManager resources, ResourceLocation initial,
                                             Consumer<ResourceLocation> accepted, Runnable closed) {
        // A null initial selects nothing. An empty selection never reaches accepted.
        return new PaintedSelectionModal(appearance, font, title, catalog(resources),
                initial == null ? List.of() : List.of(initial.toString()), false,
                ids -> { if (!ids.isEmpty()) accepted.accept(ResourceLocation.parse(ids.getFirst())); },
                closed).withThumbnails((graphics, bounds, entry) -> {
            // Checkerboard backdrop makes transparent pixels of the texture visible.
            for (int y = bounds.y(); y < bounds.bottom(); y += 4) for (int x = bounds.x(); x < bounds.right(); x += 4) {
                // 4 px cells alternate between two colours by the parity of their column plus row;
                // the cell at offset (4,0) has index 1, so it takes the second colour.
                int color = (((x - bounds.x()) / 4 + (y - bounds.y()) / 4) % 2) == 0 ? 0xFFAAAAAA : 0xFF555555;
                // Clamping keeps the last partial row and column inside the thumbnail.
                graphics.fill(x, y, Math.min(bounds.right(), x + 4), Math.min(bounds.bottom(), y + 4), color);
            }
            // The texture is stretched to the thumbnail bounds and drawn over the checkerboard.
            new GuiTextureRegion(ResourceLocation.parse(entry.id()), 1, 1, 0, 0, 1, 1)
                    .draw(graphics, bounds.x(), bounds.y(), bounds.width(), bounds.height());
        });
    }
}
