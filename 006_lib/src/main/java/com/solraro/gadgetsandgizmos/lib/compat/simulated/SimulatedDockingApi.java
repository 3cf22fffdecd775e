package com.solraro.gadgetsandgizmos.lib.compat.simulated;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;

import dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity;
import dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorPair;
import dev.simulated_team.simulated.content.blocks.redstone_magnet.MagnetPair;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jetbrains.annotations.Nullable;
import org.joml.AxisAngle4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Checks and restores links between pairs of docking connectors whose bodies are saved as
 * sub-level ids.
 */
public final class SimulatedDockingApi {
    private SimulatedDockingApi() {
    }

    /**
     * Null level or pos gives false. A null bodyId skips the sub-level check, so only the chunk
     * must be loaded.
     */
    public static boolean isEndpointLoaded(@Nullable Level level, @Nullable UUID bodyId, BlockPos pos) {
        return level != null && pos != null && level.hasChunkAt(pos) && (bodyId == null || SableLevelApi.subLevel(level, bodyId) != null);
    }

    // Waiting means a saved peer cannot be resolved yet. It is not a claim that docking failed.
    public static boolean isAwaitingPeer(@Nullable BlockEntity endpoint) {
        if (!(endpoint instanceof DockingConnectorBlockEntity connector) || connector.otherConnectorPosition == null) {
            return false;
        }
        return !isEndpointLoaded(
                connector.getLevel(),
                connector.otherConnectorSubLevelId,
                connector.otherConnectorPosition
        );
    }

    /**
     * The saved peer when it is loaded and is a docking connector; null while it is awaited or
     * when no peer is saved. Never loads the peer's chunk.
     */
    public static @Nullable DockingConnectorBlockEntity loadedPeer(@Nullable DockingConnectorBlockEntity connector) {
        if (connector == null || connector.getLevel() == null || connector.otherConnectorPosition == null
                || isAwaitingPeer(connector)) {
            return null;
        }
        return connector.getLevel().getBlockEntity(connector.otherConnectorPosition) instanceof DockingConnectorBlockEntity peer
                ? peer : null;
    }

    /**
     * The redstone power a docking connector acts on: the real neighbour signal, or the power
     * automation holds on it through PowerControl.
     */
    public static boolean effectivePower(Level level, BlockPos position, boolean redstone) {
        return redstone || level != null && level.getBlockEntity(position) instanceof PowerControl control
                && control.dockingAutomationPowered();
    }

    /**
     * Lets a pair dock rolled by whole steps about the first connector's facing axis when an end
     * allows it (AlignmentPolicy; the larger step of the two wins). Of the target rotated by each
     * step, the one nearest the bodies' current relative orientation is aimed for, and the
     * rotation still needed to reach it is written into targetDiff as an axis times angle
     * (radians). False, leaving targetDiff alone, when neither end allows stepped roll.
     */
    public static boolean resolveAlignment(BlockEntity first, BlockEntity second, Quaterniond target, Vector3d targetDiff) {
        double step = Math.max(rollStep(first), rollStep(second));
        if (!(step > 0.0) || step >= 360.0 || target == null || targetDiff == null) return false;
        Quaterniond relative = orientation(first).conjugate().mul(orientation(second));
        Vector3d axis = first.getBlockState().hasProperty(BlockStateProperties.FACING)
                ? new Vector3d(first.getBlockState().getValue(BlockStateProperties.FACING).getStepX(),
                        first.getBlockState().getValue(BlockStateProperties.FACING).getStepY(),
                        first.getBlockState().getValue(BlockStateProperties.FACING).getStepZ())
                : new Vector3d(0.0, 1.0, 0.0);
        Quaterniond best = null;
        double bestDot = -1.0;
        int steps = (int) Math.floor(360.0 / step + 1.0E-9);
        for (int i = 0; i < steps; i++) {
            Quaterniond candidate = new Quaterniond().rotationAxis(Math.toRadians(i * step), axis.x, axis.y, axis.z).mul(target);
            double dot = Math.abs(candidate.dot(relative));
            if (best == null || dot > bestDot) {
                best = candidate;
                bestDot = dot;
            }
        }
        AxisAngle4d remaining = new AxisAngle4d().set(best.mul(new Quaterniond(relative).conjugate()).normalize());
        double angle = remaining.angle > Math.PI ? remaining.angle - 2.0 * Math.PI : remaining.angle;
        targetDiff.set(remaining.x * angle, remaining.y * angle, remaining.z * angle);
        return true;
    }

    private static double rollStep(BlockEntity endpoint) {
        return endpoint instanceof AlignmentPolicy policy ? policy.dockingRollStepDegrees() : 0.0;
    }

    private static Quaterniond orientation(BlockEntity endpoint) {
        var body = SableLevelApi.subLevel(endpoint.getLevel(), SableLevelApi.containingId(endpoint));
        return body == null ? new Quaterniond() : new Quaterniond(body.logicalPose().orientation());
    }

    /**
     * True only when both ends name each other, each saved body id matches the other's containing
     * body, and at least one end reports a constraint.
     */
    public static boolean hasPhysicalConnection(@Nullable BlockEntity endpoint) {
        if (!(endpoint instanceof DockingConnectorBlockEntity connector)
                || connector.otherConnectorPosition == null
                || isAwaitingPeer(connector)) {
            return false;
        }
        BlockEntity peer = connector.getLevel().getBlockEntity(connector.otherConnectorPosition);
        return peer instanceof DockingConnectorBlockEntity other
                && Objects.equals(other.otherConnectorPosition, connector.getBlockPos())
                && sameSavedBodies(connector, other)
                && (hasConstraint(connector) || hasConstraint(other));
    }

    /**
     * Server only. An existing constraint counts as success. A pending one returns false so
     * docking is not started again.
     */
    public static boolean restoreConnection(@Nullable BlockEntity endpoint) {
        if (!(endpoint instanceof DockingConnectorBlockEntity connector)
                || connector.getLevel() == null
                || connector.getLevel().isClientSide
                || connector.otherConnectorPosition == null
                || isAwaitingPeer(connector)) {
            return false;
        }
        BlockEntity peer = connector.getLevel().getBlockEntity(connector.otherConnectorPosition);
        if (!(peer instanceof DockingConnectorBlockEntity other)
                || !Objects.equals(other.otherConnectorPosition, connector.getBlockPos())
                || !sameSavedBodies(connector, other)) {
            return false;
        }
        if (hasConstraint(connector) || hasConstraint(other)) {
            return true;
        }
        if (isPending(connector) || isPending(other)) {
            return false;
        }

        var controller = DockingConnectorBlockEntity.MAGNET_CONTROLLER;
        controller.tryAddPair(connector.getLevel(), connector.getBlockPos(), other.getBlockPos(), DockingConnectorPair::new);
        MagnetPair<DockingConnectorBlockEntity> pair = controller.getPair(
                connector.getLevel(),
                connector.getBlockPos(),
                other.getBlockPos()
        );
        // Only a DockingConnectorPair is docked; any other pair type is left alone.
        if (pair instanceof DockingConnectorPair dockingPair) {
            dockingPair.dock(true);
        }
        // Reports whether a constraint exists right after docking, not just that docking was
        // requested.
        return hasPhysicalConnection(connector);
    }

    /**
     * Each side's saved peer body id must equal the body that actually contains the other
     * connector.
     */
    private static boolean sameSavedBodies(DockingConnectorBlockEntity connector, DockingConnectorBlockEntity other) {
        return Objects.equals(connector.otherConnectorSubLevelId, SableLevelApi.containingId(other))
                && Objects.equals(other.otherConnectorSubLevelId, SableLevelApi.containingId(connector));
    }

    private static boolean isPending(BlockEntity endpoint) {
        return endpoint instanceof PhysicsState state && state.isDockingConstraintPending();
    }

    private static boolean hasConstraint(BlockEntity endpoint) {
        return endpoint instanceof PhysicsState state && state.hasDockingConstraint();
    }

    /** A docking connector that may dock rolled by whole steps of this many degrees (0: no roll). */
    public interface AlignmentPolicy {
        double dockingRollStepDegrees();
    }

    /** A docking connector whose redstone power automation can hold on. */
    public interface PowerControl {
        boolean dockingAutomationPowered();

        void dockingAutomationPowered(boolean powered);
    }

    /**
     * Endpoints that do not implement this count as neither constrained nor pending.
     */
    public interface PhysicsState {
        boolean hasDockingConstraint();

        boolean isDockingConstraintPending();
    }
}
