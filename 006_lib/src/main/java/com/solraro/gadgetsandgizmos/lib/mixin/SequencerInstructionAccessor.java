/*
 * Gives read access to an Instruction's private type and integer value, which the sequenced
 * gearshift mixin uses to work out a TURN_ANGLE step's travel limit.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.simibubi.create.content.kinetics.transmission.sequencer.Instruction;
import com.simibubi.create.content.kinetics.transmission.sequencer.SequencerInstructions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Instruction.class)
public interface SequencerInstructionAccessor {
    @Accessor("instruction")
    SequencerInstructions ct$getInstruction();

    @Accessor("value")
    int ct$getValue();
}
