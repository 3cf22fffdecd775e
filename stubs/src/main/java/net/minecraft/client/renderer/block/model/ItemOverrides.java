// Stand-in for Minecraft client: the item model overrides of a baked model, written from this project's calls; not the real API.
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();

    protected ItemOverrides() {
    }
}
