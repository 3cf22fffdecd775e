package com.solraro.gadgetsandgizmos.lib.kinetics;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The rotation links between Create kinetic block entities: two neighbours are linked when each
 * has a shaft end on the face toward the other, and rotation passes along such a link unchanged.
 */
public final class KineticGraphHelper {
    private KineticGraphHelper() {
    }

    /** The kinetic block entities linked to this one. */
    public static List<KineticBlockEntity> getConnectedNeighbours(KineticBlockEntity blockEntity) {
        List<KineticBlockEntity> out = new ArrayList<>();
        Level level = blockEntity.getLevel();
        if (level == null) return out;
        for (Direction face : Direction.values()) {
            BlockPos next = blockEntity.getBlockPos().relative(face);
            if (level.getBlockEntity(next) instanceof KineticBlockEntity neighbour && getConveyedSpeed(blockEntity, neighbour) != null) {
                out.add(neighbour);
            }
        }
        return out;
    }

    /** The speed rotation gives `to` when it comes from `from`, or null when the two are not linked. */
    public static @Nullable Float getConveyedSpeed(KineticBlockEntity from, KineticBlockEntity to) {
        if (from.getLevel() == null || from.getLevel() != to.getLevel()) return null;
        BlockPos delta = to.getBlockPos().subtract(from.getBlockPos());
        Direction face = Direction.fromDelta(delta.getX(), delta.getY(), delta.getZ());
        if (face == null || !hasShaft(from, face) || !hasShaft(to, face.getOpposite())) return null;
        return from.getTheoreticalSpeed();
    }

    private static boolean hasShaft(KineticBlockEntity blockEntity, Direction face) {
        BlockState state = blockEntity.getBlockState();
        return state != null && state.getBlock() instanceof IRotate rotate
                && rotate.hasShaftTowards(blockEntity.getLevel(), blockEntity.getBlockPos(), state, face);
    }
}
