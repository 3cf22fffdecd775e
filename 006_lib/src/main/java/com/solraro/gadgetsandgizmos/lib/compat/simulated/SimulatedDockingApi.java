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

import org.jetbrains.annotations.Nullable;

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

    /**
     * Endpoints that do not implement this count as neither constrained nor pending.
     */
    public interface PhysicsState {
        boolean hasDockingConstraint();

        boolean isDockingConstraintPending();
    }
}
