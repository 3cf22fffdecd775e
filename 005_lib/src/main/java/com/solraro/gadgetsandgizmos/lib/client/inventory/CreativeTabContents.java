/*
 * Queues a rebuild of the creative mode tab contents on the client thread, reusing display
 * parameters read through a mixin accessor, so callers need not supply any.
 */
package com.solraro.gadgetsandgizmos.lib.client.inventory;

import com.solraro.gadgetsandgizmos.lib.mixin.CreativeTabContentsAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeTabContents {
    private CreativeTabContents() {}

    // Rebuilds the creative tab contents on the client thread using the last known display parameters.
    public static void refresh() {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isRunning()) return;
        mc.execute(() -> {
            CreativeModeTab.ItemDisplayParameters parameters = CreativeTabContentsAccess.gg$parameters();
            // A null result from the accessor means no parameters are stored, and nothing is
            // rebuilt.
            if (parameters != null) CreativeTabContentsAccess.gg$build(parameters);
        });
    }
}
