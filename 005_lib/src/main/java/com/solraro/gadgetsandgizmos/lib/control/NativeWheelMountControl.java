/*
 * Adapts one specific wheel mount block entity to WheelMountControl by writing redstone signal
 * overrides into the blocks beside it, all under one fixed source key. Left input goes to the
 * clockwise side of the block's horizontal facing, right to the counter-clockwise side and brake
 * to the block above. The getters read those overrides back as 0 to 1 values, and of keeps at most
 * one live instance per block entity.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/** Drives an Offroad wheel mount through overridden redstone signals on its sides. */
public final class NativeWheelMountControl implements WheelMountControl {
    private final BlockEntity target;
    private static final String SOURCE = "gadgetsngizmos:wheel_control";
    /**
     * Keys are weak so removed block entities can be collected. Values are WeakReferences because
     * each control holds its block entity strongly, and a strong value would keep its own key
     * alive.
     */
    private static final Map<BlockEntity, WeakReference<NativeWheelMountControl>> CONTROLS = new WeakHashMap<>();

    public NativeWheelMountControl(BlockEntity target) {
        this.target = Objects.requireNonNull(target);
    }

    public BlockEntity target() {
        return target;
    }

    /**
     * Synchronized because WeakHashMap is not thread-safe; a cleared reference is replaced with a
     * fresh control. Returns null for anything supports rejects.
     */
    synchronized static NativeWheelMountControl of(Object value) {
        if (!supports(value)) return null;
        BlockEntity target = (BlockEntity) value;
        WeakReference<NativeWheelMountControl> existing = CONTROLS.get(target);
        NativeWheelMountControl control = existing == null ? null : existing.get();
        if (control == null) {
            control = new NativeWheelMountControl(target);
            CONTROLS.put(target, new WeakReference<>(control));
        }
        return control;
    }

    public static boolean supports(Object value) {
        // Matched by exact class name, so subclasses are rejected and no type from that block's
        // mod is referenced here.
        return value instanceof BlockEntity target && target.getClass().getName()
                .equals("dev.ryanhcode.offroad.content.blocks.wheel_mount.WheelMountBlockEntity");
    }

    @Override public void ct$setDirectInputs(float left, float right, float brake) {
        // Only the server writes overrides, and a block entity not yet in a level is ignored.
        if (target.getLevel() == null || target.getLevel().isClientSide) return;
        Direction facing = target.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
        write(facing.getClockWise(), left);
        write(facing.getCounterClockWise(), right);
        write(Direction.UP, brake);
    }

    private void write(Direction side, float value) {
        // NaN or infinite input sends 0. Otherwise the value is clamped to 0..1 and scaled to a
        // 0..15 signal, so 0.5 gives 7.5, which rounds to 8.
        int signal = Float.isFinite(value) ? Math.round(Math.clamp(value, 0f, 1f) * 15) : 0;
        BlockSignalOverrides.setSignal(target.getLevel(), target.getBlockPos().relative(side), side, SOURCE, signal);
    }

    private float read(Direction side) {
        if (target.getLevel() == null) return 0f;
        // Reads back only this class's source, so a written 8 returns about 0.533; other signals
        // into the same block are not included.
        return BlockSignalOverrides.sourceSignal(target.getLevel(), null, target.getBlockPos().relative(side), side, SOURCE) / 15f;
    }

    private Direction facing() {
        return target.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
    }

    @Override public float ct$getLeftOverride() { return read(facing().getClockWise()); }
    @Override public float ct$getRightOverride() { return read(facing().getCounterClockWise()); }
    @Override public float ct$getBrakeOverride() { return read(Direction.UP); }
    @Override public int ct$getEffectiveSteeringSignal() {
        // Unlike the getters, this uses the level's actual signals from all sources: left 15 and
        // right 4 give 11.
        return target.getLevel() == null ? 0 : target.getLevel().getSignal(target.getBlockPos().relative(facing().getClockWise()), facing().getClockWise())
                - target.getLevel().getSignal(target.getBlockPos().relative(facing().getCounterClockWise()), facing().getCounterClockWise());
    }
    /**
     * No physical data is tracked here, so the sample always carries zero time and zero vectors.
     */
    @Override public WheelMountControl.PhysicalSample ct$getPhysicalSample() { return new WheelMountControl.PhysicalSample(0L, Vec3.ZERO, Vec3.ZERO); }
}
