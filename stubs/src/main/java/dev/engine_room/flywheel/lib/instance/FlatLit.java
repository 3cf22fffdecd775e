// Stand-in for Flywheel: an instance lit by one packed light value, written from this project's calls; not the real API.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.Instance;

public interface FlatLit extends Instance {
    FlatLit light(int packedLight);
}
