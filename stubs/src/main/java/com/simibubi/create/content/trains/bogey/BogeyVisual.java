// Stand-in for Create: the visual of a bogey's model (plain: nothing), written from this project's calls; not the real API.
package com.simibubi.create.content.trains.bogey;

public interface BogeyVisual {

    /** Hides the bogey's model (plain: nothing is drawn). */
    default void hide() {
    }
}
