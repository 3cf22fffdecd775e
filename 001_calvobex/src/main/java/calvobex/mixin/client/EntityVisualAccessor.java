package calvobex.mixin.client;

import dev.engine_room.flywheel.lib.visual.AbstractEntityVisual;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the entity behind a Flywheel entity visual. */
@Mixin(value = AbstractEntityVisual.class, remap = false)
public interface EntityVisualAccessor {
    /**
     * Reads Flywheel's entity field. The cast works on any subclass of AbstractEntityVisual.
     */
    @Accessor("entity")
    Entity ctf$entity();
}
