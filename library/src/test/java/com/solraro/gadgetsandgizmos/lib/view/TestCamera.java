/*
 * Test camera block entity that is both a controlled and a raycast view source, and keeps its aim
 * in a ViewRig. controlView passes yaw, pitch and zoom into the rig. viewPose turns the rig's pan,
 * tilt and fov into a pose at the block's centre, and castViewRay traces along that pose. Settings
 * passed to applyViewSettings are only stored and handed back by viewControlState, and nothing
 * here applies them to the rig.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;

/** A camera block entity as the library's users write one: it looks along -Z, turned by its rig. */
final class TestCamera extends BlockEntity implements ControlledViewSource, RaycastViewSource {
    static final BlockEntityType<TestCamera> TYPE = new BlockEntityType<>((pos, state) -> null, Set.of(Blocks.STONE));
    final ViewRig rig = new ViewRig();
    ViewControlState settings = new ViewControlState(ViewRig.Mode.LOCKED, 70.0, false);
    boolean controlled;

    TestCamera(BlockPos pos) {
        super(TYPE, pos, Blocks.STONE.defaultBlockState());
    }

    /**
     * Example: pan 0 and tilt 0 give a 90 degree turn about X, which carries the -Z view axis to
     * +Y, straight up; tilt -90 gives no rotation at all.
     */
    @Override
    public ViewPose viewPose(float partialTick) {
        // Pan turns about Y; tilt is measured from straight up, so -90 (level) is no pitch.
        Quaterniond orientation = new Quaterniond().rotationYXZ(Math.toRadians(rig.state().pan()),
                Math.toRadians(rig.state().tilt() + 90.0), 0.0);
        return new ViewPose(Vec3.atCenterOf(getBlockPos()), orientation, rig.state().fov());
    }

    @Override
    public void controlView(double yaw, double pitch, double zoom) {
        rig.turn(yaw, pitch);
        rig.zoom(zoom);
    }

    @Override
    public void setViewControlled(boolean controlled) {
        this.controlled = controlled;
    }

    @Override
    public boolean isViewAvailable() {
        return true;
    }

    @Override
    public ViewControlState viewControlState() {
        return settings;
    }

    @Override
    public void applyViewSettings(ViewControlState settings) {
        this.settings = settings;
    }

    @Override
    public ViewRaycast.Result castViewRay() {
        return ViewRaycast.trace(getLevel(), viewPose(1.0F), 16.0, interactionFilter(), ViewReference.of(this), 0, 1, null);
    }
}
