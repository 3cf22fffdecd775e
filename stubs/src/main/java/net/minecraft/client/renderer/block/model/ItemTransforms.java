// Stand-in for Minecraft client: the display transforms of an item model, per display context, written from this project's calls; not the real API.
package net.minecraft.client.renderer.block.model;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.item.ItemDisplayContext;

public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms(Map.of());
    private final Map<ItemDisplayContext, ItemTransform> transforms;

    public ItemTransforms(Map<ItemDisplayContext, ItemTransform> transforms) {
        this.transforms = transforms.isEmpty() ? Map.of() : new EnumMap<>(transforms);
    }

    /** The transform for a display context; none set means no transform. */
    public ItemTransform getTransform(ItemDisplayContext context) {
        return transforms.getOrDefault(context, ItemTransform.NO_TRANSFORM);
    }
}
