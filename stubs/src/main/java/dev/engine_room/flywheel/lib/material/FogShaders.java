// Stand-in for Flywheel: the built-in fog shaders, written from this project's calls; not the real API.
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.FogShader;

public final class FogShaders {
    public static final FogShader NONE = new FogShader() { };
    public static final FogShader LINEAR = new FogShader() { };
    public static final FogShader LINEAR_FADE = new FogShader() { };

    private FogShaders() {
    }
}
