// Stand-in for Create: the Flywheel visual of a contraption (plain: nothing), written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions.render;

public class ContraptionVisual<E extends com.simibubi.create.content.contraptions.AbstractContraptionEntity>
        extends dev.engine_room.flywheel.lib.visual.AbstractEntityVisual<E> {
}
