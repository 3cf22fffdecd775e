// Stand-in for Create: what a block does while its contraption moves, written from this project's calls; not the real API.
package com.simibubi.create.api.behaviour.movement;

public interface MovementBehaviour {
}
