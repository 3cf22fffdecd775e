/*
 * Holds back a docking connector whose saved partner is not yet available, and re-creates the link
 * once it is. A server-side read marks the connector for restore if it has a stored partner
 * position. While SimulatedDockingApi reports the connector is awaiting its peer, its tick is
 * skipped and getOtherConnector returns null on the server. After that, each tick asks the API to
 * restore the connection until a physical connection exists or the partner position is cleared.
 * Constraint state is exposed to the API through PhysicsState.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.compat.simulated.SimulatedDockingApi;

import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintHandle;
import dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DockingConnectorBlockEntity.class)
public abstract class SimulatedDockingRestoreMixin implements SimulatedDockingApi.PhysicsState {
    @Shadow private FixedConstraintHandle constraintHandle;

    /**
     * End of the pending window for the last handle seen; Long.MIN_VALUE before any handle is
     * observed.
     */
    @Unique private long gadgetsngizmos$constraintPendingUntil = Long.MIN_VALUE;
    @Unique private FixedConstraintHandle gadgetsngizmos$observedConstraint;
    /**
     * Set from a server-side read or while waiting for the peer; cleared only once restoring
     * succeeds or has nothing left to restore.
     */
    @Unique private boolean gadgetsngizmos$restoreSavedConnection;

    @Override
    public boolean hasDockingConstraint() {
        return constraintHandle != null && constraintHandle.isValid();
    }

    @Override
    public boolean isDockingConstraintPending() {
        DockingConnectorBlockEntity connector = (DockingConnectorBlockEntity) (Object) this;
        if (connector.getLevel() == null) return false;

        // A newly seen constraint handle counts as pending for 20 ticks
        if (constraintHandle != gadgetsngizmos$observedConstraint) {
            gadgetsngizmos$observedConstraint = constraintHandle;
            gadgetsngizmos$constraintPendingUntil = connector.getLevel().getGameTime() + 20;
        }
        return constraintHandle != null && connector.getLevel().getGameTime() <= gadgetsngizmos$constraintPendingUntil;
    }

    @Inject(method = "read", at = @At("RETURN"))
    private void gadgetsngizmos$savedConnection(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        if (!clientPacket) gadgetsngizmos$restoreSavedConnection = ((DockingConnectorBlockEntity) (Object) this).otherConnectorPosition != null;
    }

    @Inject(method = "getOtherConnector", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$unloadedPeer(CallbackInfoReturnable<DockingConnectorBlockEntity> ci) {
        DockingConnectorBlockEntity connector = (DockingConnectorBlockEntity) (Object) this;
        if (connector.getLevel() != null && !connector.getLevel().isClientSide && SimulatedDockingApi.isAwaitingPeer(connector))
            ci.setReturnValue(null);
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$restoreSavedDock(CallbackInfo ci) {
        DockingConnectorBlockEntity connector = (DockingConnectorBlockEntity) (Object) this;
        if (connector.getLevel() == null || connector.getLevel().isClientSide) return;

        if (SimulatedDockingApi.isAwaitingPeer(connector)) {
            // Staying flagged makes the restore run once the peer arrives; cancelling skips the
            // connector's own tick meanwhile.
            gadgetsngizmos$restoreSavedConnection = true;
            ci.cancel();
            return;
        }

        if (gadgetsngizmos$restoreSavedConnection) {
            SimulatedDockingApi.restoreConnection(connector);
            // Otherwise the flag stays set and the restore is retried on the next tick.
            if (connector.otherConnectorPosition == null || SimulatedDockingApi.hasPhysicalConnection(connector))
                gadgetsngizmos$restoreSavedConnection = false;
        }
    }
}
