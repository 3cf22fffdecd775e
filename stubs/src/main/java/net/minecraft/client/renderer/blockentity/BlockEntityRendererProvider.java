// Stand-in for Minecraft client: makes a block entity renderer from the renderer context, written from this project's calls; not the real API.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** What renderers are made with (the stand-in carries nothing). */
    class Context {
        public Context() {
        }
    }
}
