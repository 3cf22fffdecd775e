// Stand-in for Create: the sequenced gearshift's block entity (its program and progress), written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.transmission.sequencer;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SequencedGearshiftBlockEntity extends KineticBlockEntity {
    final List<Instruction> instructions = new ArrayList<>();
    int currentInstruction = -1;
    float currentInstructionProgress;
    protected Direction sourceFacing;

    public SequencedGearshiftBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The instruction at the index, or null outside the program. */
    public Instruction getInstruction(int index) {
        return index >= 0 && index < instructions.size() ? instructions.get(index) : null;
    }

    /** Starts the instruction at the index. */
    public void run(int instruction) {
        currentInstruction = instruction;
        currentInstructionProgress = 0;
    }

    public boolean isIdle() {
        return currentInstruction == -1;
    }

    /** The speed factor of the running instruction: 0 when idle. */
    public int getModifier() {
        return isIdle() ? 0 : 1;
    }

    public boolean hasSource() {
        return sourceFacing != null;
    }

    public Direction getSourceFacing() {
        return sourceFacing;
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    protected void write(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries, boolean clientPacket) {
        tag.putInt("InstructionIndex", currentInstruction);
        tag.putFloat("InstructionProgress", currentInstructionProgress);
    }

    @Override
    protected void read(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries, boolean clientPacket) {
        currentInstruction = tag.contains("InstructionIndex") ? tag.getInt("InstructionIndex") : -1;
        currentInstructionProgress = tag.getFloat("InstructionProgress");
    }
}
