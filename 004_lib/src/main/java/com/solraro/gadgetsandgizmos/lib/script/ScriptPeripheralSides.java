package com.solraro.gadgetsandgizmos.lib.script;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Names neighbour directions relative to a block's horizontal front, and collects the adjacent
 * live block entities with "side:" aliases built from those names.
 */
public final class ScriptPeripheralSides {
    public record Neighbour(BlockEntity target, Direction face, String alias) {
    }

    private ScriptPeripheralSides() {
    }

    public static String side(Direction front, Direction neighbour) {
        if (front.getAxis().isVertical()) throw new IllegalArgumentException("Front must be horizontal");
        if (neighbour == Direction.UP) return "top";
        if (neighbour == Direction.DOWN) return "bottom";
        if (neighbour == front) return "front";
        if (neighbour == front.getOpposite()) return "back";
        // For front NORTH the counter-clockwise neighbour is WEST, which gives "left", so EAST
        // gives "right".
        return neighbour == front.getCounterClockWise() ? "left" : "right";
    }

    public static String alias(Direction front, Direction neighbour) {
        return "side:" + side(front, neighbour);
    }

    public static List<Neighbour> adjacent(Level level, BlockPos pos, Direction front) {
        List<Neighbour> res = new ArrayList<>();
        for (Direction dir : Direction.values()) {
            BlockPos next = pos.relative(dir);
            // Positions in unloaded chunks are skipped rather than loaded.
            if (!level.hasChunkAt(next)) continue;
            BlockEntity target = level.getBlockEntity(next);
            if (target != null && !target.isRemoved())
                res.add(new Neighbour(target, dir.getOpposite(), alias(front, dir)));
        }
        return List.copyOf(res);
    }
}
