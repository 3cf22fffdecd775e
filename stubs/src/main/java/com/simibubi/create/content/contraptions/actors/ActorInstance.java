// Stand-in for Create: the instance of a moving contraption actor, written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions.actors;

import dev.engine_room.flywheel.lib.instance.ColoredLitInstance;

public class ActorInstance extends ColoredLitInstance {
    public float speed;
}
