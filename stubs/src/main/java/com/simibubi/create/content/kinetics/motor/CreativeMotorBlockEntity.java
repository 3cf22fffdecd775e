// Stand-in for Create: the creative motor's block entity, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeMotorBlockEntity extends SmartBlockEntity {
    /** The speed the motor is set to (plain: a value holder). */
    public final LerpedFloat generatedSpeed = LerpedFloat.linear();
    public float speed;

    public CreativeMotorBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    public void updateGeneratedRotation() {
        speed = generatedSpeed.getValue();
    }
}
