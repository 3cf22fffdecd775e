package com.solraro.gadgetsandgizmos.lib.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

/**
 * Player heads bundled with a supporter's skin: the head's custom data holds the skin texture and
 * the id of the mod that ships it, so viewers can tell the variants apart and credit that mod.
 */
public final class BundledSupporterHeadStack {
    static final String KEY = "gadgetsngizmos:bundled_head";

    private BundledSupporterHeadStack() {
    }

    /** A player head carrying the texture, credited to the creator mod. */
    public static ItemStack of(ResourceLocation texture, String creatorModId) {
        ItemStack stack = new ItemStack(Items.PLAYER_HEAD);
        CompoundTag head = new CompoundTag();
        head.putString("Texture", texture.toString());
        head.putString("Creator", creatorModId);
        CompoundTag root = new CompoundTag();
        root.put(KEY, head);
        CustomData.set(DataComponents.CUSTOM_DATA, stack, root);
        return stack;
    }

    /** The bundled texture of a player head, or null for any other stack or a malformed one. */
    public static @Nullable ResourceLocation texture(@Nullable ItemStack stack) {
        CompoundTag head = head(stack);
        return head == null ? null : ResourceLocation.tryParse(head.getString("Texture"));
    }

    /** The mod credited for a bundled head (only when it has a texture), else null. */
    public static @Nullable String creatorModId(@Nullable ItemStack stack) {
        CompoundTag head = head(stack);
        if (head == null || texture(stack) == null) return null;
        String creator = head.getString("Creator");
        return creator.isEmpty() ? null : creator;
    }

    private static @Nullable CompoundTag head(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.is(Items.PLAYER_HEAD)) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.contains(KEY)) return null;
        CompoundTag head = data.copyTag().getCompound(KEY);
        return head.getString("Texture").isEmpty() ? null : head;
    }
}
