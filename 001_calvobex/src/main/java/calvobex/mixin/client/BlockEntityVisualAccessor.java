package calvobex.mixin.client;

import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the block entity behind a Flywheel block entity visual, as
 *  {@link EntityVisualAccessor} does for entity visuals. */
@Mixin(value = AbstractBlockEntityVisual.class, remap = false)
public interface BlockEntityVisualAccessor {
    /**
     * Reads Flywheel's protected field directly; remap is off because the name is Flywheel's own,
     * not a Minecraft mapping.
     */
    @Accessor("blockEntity")
    BlockEntity ctf$blockEntity();
}
