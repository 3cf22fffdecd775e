// Stand-in for Flywheel: a material as a set of plain settings, written from this project's calls; not the real API.
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.CardinalLightingMode;
import dev.engine_room.flywheel.api.material.FogShader;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.material.WriteMask;

/**
 * A material of seven plain settings with a builder; Flywheel's own also carries shaders, texture
 * and depth-test settings, which this stub leaves out.
 */
public record SimpleMaterial(boolean useLight, boolean useOverlay, CardinalLightingMode cardinalLightingMode, boolean ambientOcclusion,
        FogShader fog, Transparency transparency, WriteMask writeMask) implements Material {
    public static Builder builder() {
        return new Builder();
    }

    /** A builder that starts from the material's settings (defaults for a material of another kind). */
    public static Builder builderOf(Material material) {
        // Only a SimpleMaterial's settings are copied here; Flywheel copies any material's
        // settings through its getters.
        Builder builder = new Builder();
        if (material instanceof SimpleMaterial simple) {
            builder.useLight = simple.useLight;
            builder.useOverlay = simple.useOverlay;
            builder.cardinalLightingMode = simple.cardinalLightingMode;
            builder.ambientOcclusion = simple.ambientOcclusion;
            builder.fog = simple.fog;
            builder.transparency = simple.transparency;
            builder.writeMask = simple.writeMask;
        }
        return builder;
    }

    public static final class Builder {
        private boolean useLight = true;
        private boolean useOverlay = true;
        private CardinalLightingMode cardinalLightingMode = CardinalLightingMode.ENTITY;
        private boolean ambientOcclusion = true;
        private FogShader fog = FogShaders.LINEAR;
        private Transparency transparency = Transparency.OPAQUE;
        private WriteMask writeMask = WriteMask.COLOR_DEPTH;

        public Builder useLight(boolean value) {
            useLight = value;
            return this;
        }

        public Builder useOverlay(boolean value) {
            useOverlay = value;
            return this;
        }

        public Builder cardinalLightingMode(CardinalLightingMode value) {
            cardinalLightingMode = value;
            return this;
        }

        public Builder ambientOcclusion(boolean value) {
            ambientOcclusion = value;
            return this;
        }

        public Builder fog(FogShader value) {
            fog = value;
            return this;
        }

        public Builder transparency(Transparency value) {
            transparency = value;
            return this;
        }

        public Builder writeMask(WriteMask value) {
            writeMask = value;
            return this;
        }

        public SimpleMaterial build() {
            return new SimpleMaterial(useLight, useOverlay, cardinalLightingMode, ambientOcclusion, fog, transparency, writeMask);
        }
    }
}
