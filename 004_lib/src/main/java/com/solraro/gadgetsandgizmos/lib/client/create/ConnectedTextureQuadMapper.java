package com.solraro.gadgetsandgizmos.lib.client.create;

import com.simibubi.create.foundation.block.connected.CTSpriteShiftEntry;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Replaces a Create quad after face connections have been resolved.
 */
public interface ConnectedTextureQuadMapper {

    /**
     * Maps one baked quad.
     *
     * @param state block state being rendered
     * @param quad source quad from the base model
     * @param shift Create's original-to-target sprite mapping
     * @param connections Create's face connection index
     * @return rendered quads
     */
    List<BakedQuad> mapQuad(BlockState state, BakedQuad quad, CTSpriteShiftEntry shift, int connections);
}
