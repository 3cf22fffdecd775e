// Stand-in for Create: what train controls do when clicked on a carriage, written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions.actors.trainControls;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;

public class ControlsInteractionBehaviour extends MovingInteractionBehaviour {
}
