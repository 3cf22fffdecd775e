/*
 * Test block entity that records what a caller does to a thruster: the control mode and power set
 * on it, and how often dirtyThrust is called. The setters never call dirtyThrust, so thrustUpdates
 * counts only explicit calls.
 */
package dev.propulsionteam.propulsionsimulated.testdouble;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Test double of a thruster without vectoring, reached by the library only by reflection. */
public class ThrusterBlockEntity extends BlockEntity {
    public static final Block BLOCK = new Block(BlockBehaviour.Properties.of());
    private static final BlockEntityType<BlockEntity> TYPE = new BlockEntityType<>((pos, state) -> null, Set.of(BLOCK));

    public enum ControlMode { NORMAL, PERIPHERAL }

    public ControlMode mode = ControlMode.NORMAL;
    public float power;
    public int thrustUpdates;

    public ThrusterBlockEntity(BlockPos pos) {
        super(TYPE, pos, BLOCK.defaultBlockState());
    }

    public void setControlMode(ControlMode mode) {
        this.mode = mode;
    }

    public void setDigitalInput(float power) {
        this.power = power;
    }

    public float getPower() {
        return power;
    }

    /**
     * Thrust is power scaled by 400, so power 0.5 gives 200.0.
     */
    public double getCurrentThrust() {
        return power * 400.0;
    }

    public void dirtyThrust() {
        thrustUpdates++;
    }
}
