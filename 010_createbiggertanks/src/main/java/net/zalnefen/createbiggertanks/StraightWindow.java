/*
 * Lists the window shapes a block can display and exposes them as a block-state property. The
 * values combine a side (north, south, west, east) with left or right and a size suffix of 4, 8,
 * 12 or 16, plus corner, full, single-full, open and slim variants.
 */
package net.zalnefen.createbiggertanks;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public enum StraightWindow implements StringRepresentable {
    NONE,
    NORTH_RIGHT,
    NORTH_LEFT,
    SOUTH_LEFT,
    SOUTH_RIGHT,
    WEST_LEFT,
    WEST_RIGHT,
    EAST_RIGHT,
    EAST_LEFT,
    NORTH_RIGHT_4,
    NORTH_LEFT_4,
    SOUTH_LEFT_4,
    SOUTH_RIGHT_4,
    WEST_LEFT_4,
    WEST_RIGHT_4,
    EAST_RIGHT_4,
    EAST_LEFT_4,
    NORTH_RIGHT_8,
    NORTH_LEFT_8,
    SOUTH_LEFT_8,
    SOUTH_RIGHT_8,
    WEST_LEFT_8,
    WEST_RIGHT_8,
    EAST_RIGHT_8,
    EAST_LEFT_8,
    NORTH_RIGHT_12,
    NORTH_LEFT_12,
    SOUTH_LEFT_12,
    SOUTH_RIGHT_12,
    WEST_LEFT_12,
    WEST_RIGHT_12,
    EAST_RIGHT_12,
    EAST_LEFT_12,
    NORTH_RIGHT_16,
    NORTH_LEFT_16,
    SOUTH_LEFT_16,
    SOUTH_RIGHT_16,
    WEST_LEFT_16,
    WEST_RIGHT_16,
    EAST_RIGHT_16,
    EAST_LEFT_16,
    CORNER_NW_8,
    CORNER_NE_8,
    CORNER_SW_8,
    CORNER_SE_8,
    NORTH_FULL,
    SOUTH_FULL,
    WEST_FULL,
    EAST_FULL,
    NORTH_SINGLE_FULL,
    SOUTH_SINGLE_FULL,
    WEST_SINGLE_FULL,
    EAST_SINGLE_FULL,
    OPEN,
    OPEN_CENTER,
    OPEN_NORTH,
    OPEN_SOUTH,
    OPEN_WEST,
    OPEN_EAST,
    OPEN_NW,
    OPEN_NE,
    OPEN_SW,
    OPEN_SE,
    SLIM_SINGLE,
    SLIM_NW,
    SLIM_NE,
    SLIM_SW,
    SLIM_SE;

    /**
     * Block-state property named "straight_window"; its allowed values are the constants above,
     * written out through getSerializedName.
     */
    public static final EnumProperty<StraightWindow> PROPERTY = EnumProperty.create("straight_window", StraightWindow.class);

    @Override
    public String getSerializedName() {
        // Lowercases with the ROOT locale so the saved value, such as north_right_4, does not
        // change with the system language.
        return this.name().toLowerCase(Locale.ROOT);
    }
}
