// Stand-in for Create: the kinds of a sequenced gearshift instruction, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.transmission.sequencer;

public enum SequencerInstructions {
    TURN_ANGLE, TURN_DISTANCE, DELAY, AWAIT, END
}
