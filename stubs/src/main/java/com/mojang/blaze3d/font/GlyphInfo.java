// Stand-in for Minecraft client: one glyph's metrics, written from this project's calls; not the real API.
package com.mojang.blaze3d.font;

public interface GlyphInfo {
    float getAdvance();

    default float getAdvance(boolean bold) {
        return getAdvance() + (bold ? getBoldOffset() : 0.0F);
    }

    default float getBoldOffset() {
        return 1.0F;
    }
}
