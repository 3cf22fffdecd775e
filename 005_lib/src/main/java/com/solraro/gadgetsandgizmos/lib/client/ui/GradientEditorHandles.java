/*
 * Holds the two drag-handle texture regions of the gradient editor, both cut from the same texture
 * file. NORMAL and SELECTED take the same arguments except the fifth, so code can switch between
 * them without changing how a handle is placed.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import net.minecraft.resources.ResourceLocation;

/// Drag-handle texture regions of the gradient editor.
public final class GradientEditorHandles {
    private GradientEditorHandles() {}

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "gadgetsngizmos",
            "textures/gui/gradient_editor.png"
    );

    public static final GuiTextureRegion NORMAL = new GuiTextureRegion(
            TEXTURE,
            370,
            220,
            358,
            206,
            12,
            14
    );
    public static final GuiTextureRegion SELECTED = new GuiTextureRegion(
            TEXTURE,
            370,
            220,
            344,
            206,
            12,
            14
    );
}
