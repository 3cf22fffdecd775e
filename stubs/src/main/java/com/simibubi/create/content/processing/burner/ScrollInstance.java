// Stand-in for Create: an instance whose texture scrolls, written from this project's calls; not the real API.
package com.simibubi.create.content.processing.burner;

import dev.engine_room.flywheel.lib.instance.ColoredLitInstance;

public class ScrollInstance extends ColoredLitInstance {
    public float speedU;
    public float speedV;
}
