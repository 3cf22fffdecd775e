/*
 * Exposes the creative tabs' cached display parameters and their build-all-contents method to
 * outside code.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(CreativeModeTabs.class)
public interface CreativeTabContentsAccess {
    @Accessor("CACHED_PARAMETERS")
    static CreativeModeTab.ItemDisplayParameters gg$parameters() {
        // Mixin replaces these bodies, and the throws are reached only if the accessor was not
        // applied.
        throw new UnsupportedOperationException();
    }

    @Invoker("buildAllTabContents")
    static void gg$build(CreativeModeTab.ItemDisplayParameters parameters) {
        throw new UnsupportedOperationException();
    }
}
