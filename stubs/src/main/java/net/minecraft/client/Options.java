// Stand-in for Minecraft client: the game options (the key bindings and settings the project reads), written from this project's calls; not the real API.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyUse = new KeyMapping("key.use", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, 341, "key.categories.movement");
    public boolean hideGui;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<Integer> fov() {
        return fov;
    }


    /** The render distance in chunks, as the server limits it (the default). */
    public int getEffectiveRenderDistance() {
        return 12;
    }
}
