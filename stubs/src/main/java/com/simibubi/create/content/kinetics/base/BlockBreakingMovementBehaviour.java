// Stand-in for Create: the behaviour of actors that break blocks, written from this project's calls; not the real API.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;

public class BlockBreakingMovementBehaviour implements MovementBehaviour {
}
