/*
 * Builds model data that carries a block state under Create's copycat material property, so a
 * copycat model can be given the material it renders as.
 */
package com.solraro.gadgetsandgizmos.lib.client.create;

import com.simibubi.create.content.decoration.copycat.CopycatModel;

import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Client-side helpers for Create's Copycat model data.
 */
public final class CopycatModelData {

    private CopycatModelData() {
    }

    public static ModelData material(final BlockState material) {
        return ModelData.builder()
                .with(CopycatModel.MATERIAL_PROPERTY, material)
                .build();
    }
}
