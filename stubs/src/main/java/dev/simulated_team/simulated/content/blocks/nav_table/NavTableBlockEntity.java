// Stand-in for Simulated: the navigation table's block entity (the target it points toward), written from this project's calls; not the real API.
package dev.simulated_team.simulated.content.blocks.nav_table;

import net.minecraft.world.phys.Vec3;

public class NavTableBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    private Vec3 target;

    public NavTableBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }

    /** The target, or null; the stand-in has one space, so both spaces give the same point. */
    public Vec3 getTargetPosition(boolean worldSpace) {
        return target;
    }

    /** Degrees from the table's facing to the target; 0 without a target. */
    public float getRelativeAngle() {
        if (target == null) return 0.0F;
        Vec3 delta = target.subtract(getBlockPos().getCenter());
        return (float) Math.toDegrees(Math.atan2(-delta.x, -delta.z));
    }
}
