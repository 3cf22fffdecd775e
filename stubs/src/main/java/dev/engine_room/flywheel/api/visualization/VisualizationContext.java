// Stand-in for Flywheel: where visuals get their instancers and render origin, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.api.instance.InstancerProvider;
import net.minecraft.core.Vec3i;

public interface VisualizationContext {
    InstancerProvider instancerProvider();

    /** The origin instance positions are relative to. */
    Vec3i renderOrigin();

    /** A nested context whose instances are drawn under one more transform. */
    VisualEmbedding createEmbedding(Vec3i renderOrigin);
}
