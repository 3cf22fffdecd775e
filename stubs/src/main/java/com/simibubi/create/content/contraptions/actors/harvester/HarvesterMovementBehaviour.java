// Stand-in for Create: the harvester's behaviour while moving, written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions.actors.harvester;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;

public class HarvesterMovementBehaviour implements MovementBehaviour {
}
