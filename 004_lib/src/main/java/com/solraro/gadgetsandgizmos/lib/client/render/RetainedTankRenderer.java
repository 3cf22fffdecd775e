/*
 * Wraps a tank block-entity renderer so its output is recorded into a RenderGeometryCache and
 * replayed until something visible changes. Each render compares light, overlay, a caller-supplied
 * revision and a Snapshot of controller, size, fill, fluids and extra data with the last recorded
 * values; a mismatch takes a new snapshot and re-records.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.LongSupplier;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/** Retained renderer for fluid tanks; re-records geometry only when the tank's visible state changes. */
public final class RetainedTankRenderer implements RetainedHologramRenderer {
    private final FluidTankBlockEntity tank;
    private final BlockEntityRenderer<FluidTankBlockEntity> draw;
    private final RenderGeometryCache geometry = new RenderGeometryCache();
    /**
     * Extra change counter from the caller; the two-argument constructor supplies a constant 0, so
     * only light, overlay and the snapshot can force a refresh.
     */
    private final LongSupplier revision;
    private long prevRevision;
    private Snapshot snapshot;
    private int prevLight, prevOverlay;

    public RetainedTankRenderer(FluidTankBlockEntity tank, BlockEntityRenderer<FluidTankBlockEntity> draw) {
        this(tank, draw, () -> 0L);
    }

    public RetainedTankRenderer(FluidTankBlockEntity tank, BlockEntityRenderer<FluidTankBlockEntity> draw, LongSupplier revision) {
        this.tank = Objects.requireNonNull(tank);
        this.draw = Objects.requireNonNull(draw);
        this.revision = Objects.requireNonNull(revision);
    }

    @Override
    public void render(float partialTick, PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
        long currentRevision = this.revision.getAsLong();
        // Any difference re-runs the wrapped renderer, so a fill level that is still animating
        // re-records on every frame until it settles.
        boolean refresh = snapshot == null || prevLight != light || prevOverlay != overlay || prevRevision != currentRevision || !snapshot.matches(tank, partialTick);
        if (refresh) {
            snapshot = new Snapshot(tank, partialTick);
            prevLight = light;
            prevOverlay = overlay;
            prevRevision = currentRevision;
        }
        // The wrapped renderer draws into a fresh PoseStack, so geometry is recorded in tank-local
        // space and the cache applies the caller's pose when replaying; pose changes alone do not
        // trigger a refresh.
        geometry.render(poses, buffers, refresh, target -> draw.render(tank, partialTick, new PoseStack(), target, light, overlay));
    }

    @Override
    public void close() {
        // Dropping the snapshot makes the next render a refresh, so the renderer still works after
        // close.
        geometry.clear();
        snapshot = null;
    }

    private static float fill(FluidTankBlockEntity tank, float partialTick) {
        LerpedFloat level = tank.getFluidLevel();
        // A tank with no level object counts as empty.
        return level == null ? 0f : level.getValue(partialTick);
    }

    /**
     * Copy of tank state checked each frame to decide whether to re-record.
     */
    private static final class Snapshot {
        private final FluidTankBlockEntity root;
        private final IFluidHandler storage;
        private final List<FluidStack> fluids;
        private final int capacity;
        private final int width, height, rootWidth, rootHeight;
        private final float fill;
        private final Object windows;
        private final boolean controller;
        private final BlockPos controllerPos;

        private Snapshot(FluidTankBlockEntity tank, float partialTick) {
            root = tank.getControllerBE();
            FluidTank inventory = tank.getTankInventory();
            // Kept by reference; matches requires the same inventory object, then compares its
            // contents against the copies below.
            storage = inventory;
            capacity = inventory.getCapacity();
            fluids = new ArrayList<>(storage.getTanks());
            // Stacks are copied so later changes to the live stacks show up as differences.
            for (int idx = 0; idx < storage.getTanks(); idx++) fluids.add(storage.getFluidInTank(idx).copy());
            width = tank.getWidth();
            height = tank.getHeight();
            rootWidth = root == null ? 0 : root.getWidth();
            rootHeight = root == null ? 0 : root.getHeight();
            fill = RetainedTankRenderer.fill(tank, partialTick);
            windows = tank.getExtraData();
            controller = tank.isController();
            BlockPos pos = tank.getController();
            controllerPos = pos == null ? null : pos.immutable();
        }

        private boolean matches(FluidTankBlockEntity tank, float partialTick) {
            FluidTank inventory = tank.getTankInventory();
            // fill is compared by floatToIntBits, so a NaN level equals itself and does not force
            // a refresh forever; the tank count is checked before the loop so its indices stay in
            // range.
            if (root != tank.getControllerBE() || storage != inventory || capacity != inventory.getCapacity() || fluids.size() != storage.getTanks()
                || width != tank.getWidth() || height != tank.getHeight()
                || rootWidth != (root == null ? 0 : root.getWidth()) || rootHeight != (root == null ? 0 : root.getHeight())
                || Float.floatToIntBits(fill) != Float.floatToIntBits(RetainedTankRenderer.fill(tank, partialTick))
                || !Objects.equals(windows, tank.getExtraData()) || controller != tank.isController()
                || !Objects.equals(controllerPos, tank.getController())) return false;
            for (int idx = 0; idx < fluids.size(); idx++) {
                if (!FluidStack.matches(fluids.get(idx), storage.getFluidInTank(idx))) return false;
            }
            return true;
        }
    }
}
