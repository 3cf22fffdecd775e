// Stand-in for Flywheel: the visual of a block entity (plain: nothing), written from this project's calls; not the real API.
package dev.engine_room.flywheel.lib.visual;

public abstract class AbstractBlockEntityVisual<T extends net.minecraft.world.level.block.entity.BlockEntity> {
    protected T blockEntity;
}
