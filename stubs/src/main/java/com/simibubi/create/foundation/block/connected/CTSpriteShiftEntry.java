// Stand-in for Create: a sprite shift onto a connected-texture sheet, written from this project's calls; not the real API.
package com.simibubi.create.foundation.block.connected;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class CTSpriteShiftEntry extends SpriteShiftEntry {
    protected final CTType type;

    public CTSpriteShiftEntry(CTType type) {
        this.type = type;
    }

    public CTSpriteShiftEntry(CTType type, TextureAtlasSprite original, TextureAtlasSprite target) {
        super(original, target);
        this.type = type;
    }

    public CTType getType() {
        return type;
    }

    /** The target U of the tile index for an atlas U of the original. */
    public float getTargetU(float localU, int index) {
        int size = Math.max(1, type.getSheetSize());
        float across = getUnInterpolatedU(original, localU);
        return target.getU((index % size) * 16.0F / size + across / size);
    }

    /** The target V of the tile index for an atlas V of the original. */
    public float getTargetV(float localV, int index) {
        int size = Math.max(1, type.getSheetSize());
        float down = getUnInterpolatedV(original, localV);
        return target.getV((index / size) * 16.0F / size + down / size);
    }
}
