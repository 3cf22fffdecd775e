// Stand-in for Create: a connected-texture layout (how neighbours pick a tile of the sheet), written from this project's calls; not the real API.
package com.simibubi.create.foundation.block.connected;

import net.minecraft.resources.ResourceLocation;

public interface CTType {
    ResourceLocation getId();

    /** Tiles per side of the sheet (a sheet holds size * size tiles). */
    int getSheetSize();

    /** Which neighbours the layout needs to know about. */
    ConnectedTextureBehaviour.ContextRequirement getContextRequirement();

    /** The tile (row-major index into the sheet) for the neighbours found. */
    int getTextureIndex(ConnectedTextureBehaviour.CTContext context);
}
