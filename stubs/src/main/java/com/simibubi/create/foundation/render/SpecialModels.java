// Stand-in for Create: models made from partial models for instanced drawing, written from this project's calls; not the real API.
package com.simibubi.create.foundation.render;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

public final class SpecialModels {
    private SpecialModels() {
    }

    /** A model of the partial model's quads in one flat chunk (the stand-in holds no geometry). */
    public static Model flatChunk(PartialModel partial) {
        return new Model() {
        };
    }
}
