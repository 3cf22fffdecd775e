// Stand-in for Create: the Flywheel visual of a carriage (plain: nothing), written from this project's calls; not the real API.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.render.ContraptionVisual;

public class CarriageContraptionVisual extends ContraptionVisual<CarriageContraptionEntity> {
}
