// Stand-in for NeoForge: maps chunk render types to the entity render types that draw blocks outside chunks, written from this project's calls; not the real API.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;

public final class RenderTypeHelper {
    private RenderTypeHelper() {
    }

    /** The entity render type for a chunk layer: translucent layers get the translucent block sheet, others the cutout one. */
    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        return chunkRenderType == RenderType.translucent() ? Sheets.translucentCullBlockSheet() : Sheets.cutoutBlockSheet();
    }
}
