// Stand-in for Minecraft: free-form NBT kept on an item stack (an unchanging copy), written from this project's calls; not the real API.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    /** Holds a copy of the tag, so later edits of the tag don't reach the stack. */
    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    /** Stores the tag on the stack; an empty tag removes the component. */
    public static void set(DataComponentType<CustomData> type, ItemStack stack, CompoundTag tag) {
        if (tag.isEmpty()) {
            stack.remove(type);
        } else {
            stack.set(type, of(tag));
        }
    }

    /** A copy of the held tag, free to edit. */
    public CompoundTag copyTag() {
        return tag.copy();
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomData other && other.tag.equals(tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag.toString();
    }

    /** The data changed by the updater, as a new CustomData. */
    public CustomData update(java.util.function.Consumer<CompoundTag> updater) {
        CompoundTag tag = copyTag();
        updater.accept(tag);
        return new CustomData(tag);
    }


    /** The held tag itself, not a copy: callers must not change it. */
    public CompoundTag getUnsafe() {
        return tag;
    }
}
