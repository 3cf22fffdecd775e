// Stand-in for Create client: the model of copycat blocks, drawn as their material, written from this project's calls; not the real API.
package com.simibubi.create.content.decoration.copycat;

public class CopycatModel {
    /** The block state a copycat shows. */
    public static final net.neoforged.neoforge.client.model.data.ModelProperty<net.minecraft.world.level.block.state.BlockState> MATERIAL_PROPERTY =
            new net.neoforged.neoforge.client.model.data.ModelProperty<>();
}
