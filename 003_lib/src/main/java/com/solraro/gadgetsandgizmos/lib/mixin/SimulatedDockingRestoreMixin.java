/*
 * Adds constraint status queries and saved-dock restoration to DockingConnectorBlockEntity. read
 * records, on full loads only, whether a peer position was saved. Then each server tick either
 * skips Simulated's tick while the peer is awaited, or calls SimulatedDockingApi.restoreConnection
 * until the peer position is cleared or a physical connection exists. The status methods and the
 * tick and initialize hooks pass the current constraint to
 * SablePhysicalConnectionApi.markExternalAttachment.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.compat.simulated.SimulatedDockingApi;
import com.solraro.gadgetsandgizmos.lib.physics.SablePhysicalConnectionApi;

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
    /**
     * Game time up to which the current constraint counts as pending; MIN_VALUE keeps it
     * non-pending until a new handle is seen.
     */
    @Unique private long gadgetsngizmos$constraintPendingUntil = Long.MIN_VALUE;
    /**
     * Last handle seen by isDockingConstraintPending, compared by identity to detect a replaced
     * constraint.
     */
    @Unique private FixedConstraintHandle gadgetsngizmos$observedConstraint;
    /**
     * Set by a load with a saved peer or while the peer is awaited; cleared once restoring is
     * done.
     */
    @Unique private boolean gadgetsngizmos$restoreSavedConnection;

    @Shadow
    private FixedConstraintHandle constraintHandle;

    @Override
    public boolean hasDockingConstraint() {
        SablePhysicalConnectionApi.markExternalAttachment(constraintHandle);
        // A handle that exists but is no longer valid counts as no constraint.
        return constraintHandle != null && constraintHandle.isValid();
    }

    @Override
    public boolean isDockingConstraintPending() {
        SablePhysicalConnectionApi.markExternalAttachment(constraintHandle);
        var connector = (DockingConnectorBlockEntity) (Object) this;
        if (connector.getLevel() == null) return false;
        // Example: a new handle first seen at game time 100 sets the limit to 120, so queries
        // through 120 report pending and from 121 on do not; a change to null also resets the
        // limit but still returns false.
        if (constraintHandle != gadgetsngizmos$observedConstraint) {
            gadgetsngizmos$observedConstraint = constraintHandle;
            // A newly observed constraint counts as pending for the next 20 ticks
            gadgetsngizmos$constraintPendingUntil = connector.getLevel().getGameTime() + 20L;
        }
        return constraintHandle != null && connector.getLevel().getGameTime() <= gadgetsngizmos$constraintPendingUntil;
    }

    @Inject(method = "read", at = @At("RETURN"))
    private void gadgetsngizmos$savedConnection(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Client sync packets are skipped, so only a full load decides whether a saved connection
        // needs restoring.
        if (!clientPacket) gadgetsngizmos$restoreSavedConnection = ((DockingConnectorBlockEntity) (Object) this).otherConnectorPosition != null;
    }

    @Inject(method = {"tick", "initialize"}, at = @At("RETURN"))
    private void gadgetsngizmos$separateDockedHull(CallbackInfo ci) {
        SablePhysicalConnectionApi.markExternalAttachment(constraintHandle);
    }

    @Inject(method = "getOtherConnector", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$unloadedPeer(CallbackInfoReturnable<DockingConnectorBlockEntity> cir) {
        var connector = (DockingConnectorBlockEntity) (Object) this;
        if (connector.getLevel() != null && !connector.getLevel().isClientSide()) {
            // On the server the original lookup is replaced by SimulatedDockingApi.loadedPeer; on
            // the client the original runs.
            cir.setReturnValue(SimulatedDockingApi.loadedPeer(connector));
        }
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$restoreSavedDock(CallbackInfo ci) {
        var connector = (DockingConnectorBlockEntity) (Object) this;
        if (connector.getLevel() == null || connector.getLevel().isClientSide()) return;
        // While the peer is awaited, the flag is forced on and the rest of tick is skipped, so
        // restoring starts on the first tick after waiting ends.
        if (SimulatedDockingApi.isAwaitingPeer(connector)) {
            gadgetsngizmos$restoreSavedConnection = true;
            ci.cancel();
            return;
        }
        if (!gadgetsngizmos$restoreSavedConnection) return;
        SimulatedDockingApi.restoreConnection(connector);
        // Otherwise the restore is retried every tick until the peer position is gone or a
        // physical connection is confirmed.
        if (connector.otherConnectorPosition == null || SimulatedDockingApi.hasPhysicalConnection(connector)) gadgetsngizmos$restoreSavedConnection = false;
    }
}
