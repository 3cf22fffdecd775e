// Stand-in for Create: a transformed instance whose texture scrolls, written from this project's calls; not the real API.
package com.simibubi.create.content.processing.burner;

import dev.engine_room.flywheel.lib.instance.ColoredLitInstance;

public class ScrollTransformedInstance extends ColoredLitInstance {
    public float speedU;
    public float speedV;
}
