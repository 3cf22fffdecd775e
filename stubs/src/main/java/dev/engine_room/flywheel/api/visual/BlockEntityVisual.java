// Stand-in for Flywheel: the visual of a block entity, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.visual;

import dev.engine_room.flywheel.api.instance.Instance;
import java.util.function.Consumer;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityVisual<T extends BlockEntity> extends Visual {
    /** The instances drawn with the block-breaking overlay. */
    default void collectCrumblingInstances(Consumer<Instance> consumer) {
    }
}
