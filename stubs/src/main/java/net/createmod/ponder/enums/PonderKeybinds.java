// Stand-in for Ponder client: its key mappings, written from this project's calls; not the real API.
package net.createmod.ponder.enums;

public final class PonderKeybinds {
    public static final net.minecraft.client.KeyMapping PONDER = new net.minecraft.client.KeyMapping("key.ponder.ponder",
            com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, 87, "key.categories.ponder");

    private PonderKeybinds() {
    }
}
