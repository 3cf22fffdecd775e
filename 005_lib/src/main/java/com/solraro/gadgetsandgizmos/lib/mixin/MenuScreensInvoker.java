/*
 * Reaches the screen factory registered for a menu type, so a tutorial can build a second screen
 * of the same kind around a detached copy of a menu.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.inventory.MenuType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(MenuScreens.class)
public interface MenuScreensInvoker {
    /** The registered factory of the type, or null when none is registered. */
    @SuppressWarnings("rawtypes")
    @Invoker("getConstructor")
    static MenuScreens.ScreenConstructor gadgetsngizmos$getConstructor(MenuType<?> type) {
        throw new AssertionError();
    }
}
