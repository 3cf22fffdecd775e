/*
 * Sets or clears a display name on any block entity, then marks it changed and sends a block
 * update to clients.
 */
package com.solraro.gadgetsandgizmos.lib.discovery;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class BlockEntityNames {
    public static final String PERSISTENT_KEY = "CreateThrustersControllerLabel";

    private BlockEntityNames() {
    }

    /**
     * Tries, in order, the INamedBlockEntity interface, a public setCustomName(String), a public
     * setCustomName(Component), and finally a string under PERSISTENT_KEY in persistent data. A
     * blank or null name becomes null and clears the name; other names are stripped.
     */
    public static boolean apply(@Nullable BlockEntity target, @Nullable String name) {
        if (target == null || target.getLevel() == null) return false;

        String val = name == null || name.isBlank() ? null : name.strip();
        if (target instanceof INamedBlockEntity named) {
            named.setCustomName(val);
        } else if (!invoke(target, String.class, val) && !invoke(target,
          Component.class, val == null ? null : Component.literal(val))) {
            if (val == null) target.getPersistentData().remove(PERSISTENT_KEY);
            else target.getPersistentData().putString(PERSISTENT_KEY, val);
        }

        target.setChanged();
        // Flag 3 both notifies neighbours and sends the update to clients, with the same old and
        // new state, so the label change is shown.
        target.getLevel().sendBlockUpdated(target.getBlockPos(), target.getBlockState(), target.getBlockState(), 3);
        return true;
    }

    /**
     * getMethod finds only public methods, and a setter that throws is also reported as false,
     * which lets the next fallback run.
     */
    private static boolean invoke(BlockEntity target, Class<?> type, @Nullable Object val) {
        try {
            target.getClass().getMethod("setCustomName", type).invoke(target, val);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }
}
