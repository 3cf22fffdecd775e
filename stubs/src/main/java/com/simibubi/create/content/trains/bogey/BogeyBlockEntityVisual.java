// Stand-in for Create: the Flywheel visual of a bogey block (plain: nothing), written from this project's calls; not the real API.
package com.simibubi.create.content.trains.bogey;

public class BogeyBlockEntityVisual extends dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual<AbstractBogeyBlockEntity> {
}
