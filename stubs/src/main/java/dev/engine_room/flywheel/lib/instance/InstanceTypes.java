// Stand-in for Flywheel: the built-in instance types, written from this project's calls; not the real API.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.InstanceType;

public final class InstanceTypes {
    public static final InstanceType<TransformedInstance> TRANSFORMED = new InstanceType<>() { };

    private InstanceTypes() {
    }
}
