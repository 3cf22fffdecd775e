// Stand-in for Catnip: iteration helpers, written from this project's calls; not the real API.
package net.createmod.catnip.data;

import net.minecraft.core.Direction;

public final class Iterate {
    public static final boolean[] trueAndFalse = {true, false};
    public static final Direction[] directions = Direction.values();

    private Iterate() {
    }

    public static Direction[] directionsInAxis(Direction.Axis axis) {
        return switch (axis) {
            case X -> new Direction[]{Direction.EAST, Direction.WEST};
            case Y -> new Direction[]{Direction.UP, Direction.DOWN};
            case Z -> new Direction[]{Direction.SOUTH, Direction.NORTH};
        };
    }
}
