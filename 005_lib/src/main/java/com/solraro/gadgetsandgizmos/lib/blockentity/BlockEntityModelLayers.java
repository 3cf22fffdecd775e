/*
 * Lets a block entity list extra models to render: whole block states at an offset, and optionally
 * partial models named by id with an offset and facing. Both records reject null components when
 * built, so consumers need not null-check them.
 */
package com.solraro.gadgetsandgizmos.lib.blockentity;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public interface BlockEntityModelLayers {
    List<Layer> modelLayers();
    default List<PartialLayer> partialModelLayers() { return List.of(); }

    record Layer(BlockState state, Vec3 offset) {
        public Layer {
            Objects.requireNonNull(state);
            Objects.requireNonNull(offset);
        }
    }
    record PartialLayer(ResourceLocation model, Vec3 offset, Direction facing) {
        public PartialLayer {
            Objects.requireNonNull(model);
            Objects.requireNonNull(offset);
            Objects.requireNonNull(facing);
        }
    }
}
