// Stand-in for Create: one step of a sequenced gearshift's program, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.transmission.sequencer;

public class Instruction {
    SequencerInstructions instruction;
    int value;

    public Instruction(SequencerInstructions instruction, int value) {
        this.instruction = instruction;
        this.value = value;
    }
}
