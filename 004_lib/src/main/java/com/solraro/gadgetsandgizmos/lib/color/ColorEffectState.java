/*
 * Holds a block entity's color preset, changes it only on the server, and saves it under NBT_KEY,
 * leaving the key out while the preset has no effect.
 */
package com.solraro.gadgetsandgizmos.lib.color;

import com.solraro.gadgetsandgizmos.lib.network.BlockEntityDataSync;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ColorEffectState {
    public static final String NBT_KEY = "GadgetsNGizmosColorEffect";
    private ColorEffectPreset preset = ColorEffectPreset.DEFAULT;

    public ColorEffectPreset preset() {
        return preset;
    }

    public void apply(BlockEntity owner, ColorEffectPreset val) {
        // Returns early when there is no level, when running on the client, or when the preset is
        // unchanged, so a no-op queues no save and no sync.
        if (owner.getLevel() == null || owner.getLevel().isClientSide || preset.equals(val))
            return;
        preset = val;
        owner.setChanged();
        BlockEntityDataSync.enqueue(owner);
    }

    public void read(CompoundTag tag) {
        preset = ColorEffectPreset.read(tag.getCompound(NBT_KEY));
    }

    public void write(CompoundTag tag) {
        // A preset that is neither active nor additive removes the key instead of writing it.
        if (preset.active() || preset.additive()) tag.put(NBT_KEY, preset.write());
        else tag.remove(NBT_KEY);
    }
}
