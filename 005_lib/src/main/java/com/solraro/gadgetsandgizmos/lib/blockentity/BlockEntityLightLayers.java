/*
 * Lets a block entity list light rectangles, each with a size, vertical offset, facing and int
 * color.
 */
package com.solraro.gadgetsandgizmos.lib.blockentity;

import java.util.List;

import net.minecraft.core.Direction;

public interface BlockEntityLightLayers {
    List<Light> lightLayers();

    record Light(double x, double y, double width, double height, double offsetY, Direction facing, int color) {
    }
}
