// Stand-in for Create: draws a bogey block without Flywheel (plain: nothing), written from this project's calls; not the real API.
package com.simibubi.create.content.trains.bogey;

public class BogeyBlockEntityRenderer<T extends AbstractBogeyBlockEntity> {
}
