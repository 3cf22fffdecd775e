/*
 * Produces shaders that colour geometry from a ColorEffectPreset passed in uniforms. upload lists
 * every uniform value in one fixed order, and apply pushes those values onto a live
 * ShaderInstance. transform reuses upload with the default preset to write json defaults and GLSL
 * declarations, so uniform names and sizes always agree across all three. The vertex stage
 * forwards Normal.x as per-vertex progress, and the fragment stage turns it into a tint.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.solraro.gadgetsandgizmos.lib.color.ColorEffectPreset;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Derived core shader that tints geometry with a color effect preset
 * supplied through uniforms.
 */
public final class ColorEffectShaderPreset {

    private static final String PREFIX = "ColorEffect";

    private ColorEffectShaderPreset() {}

    @FunctionalInterface
    public interface UniformWriter {
        void set(String name, float... values);
    }

    /**
     * Uniforms that the shader does not declare are skipped silently.
     */
    public static void apply(ShaderInstance shader, ColorEffectPreset preset, double time) {
        if (shader == null)
            return;
        upload(preset, time, (name, values) -> {
            final Uniform uniform = shader.getUniform(name);
            if (uniform != null)
                uniform.set(values);
        });
    }

    /**
     * Mode is -1 for an inactive preset, 1 for gradient, 2 for cycle and 0 otherwise. Phase is the
     * fractional part of time/240, so time 300 gives 1.25 and then 0.25; a non-finite time gives
     * 0.
     */
    public static void upload(ColorEffectPreset preset, double time, UniformWriter out) {
        out.set(PREFIX + "Mode",
                !preset.active() ? -1.0F
                        : switch (preset.mode()) {
                            case GRADIENT -> 1.0F;
                            case CYCLE -> 2.0F;
                            default -> 0.0F;
                        });
        final double phase = Double.isFinite(time) ? time / 240.0 : 0.0;
        out.set(PREFIX + "Phase", (float) (phase - Math.floor(phase)));
        out.set(PREFIX + "Animated", preset.animated() ? 1.0F : 0.0F);
        // The stop count is written as a float. The loop always writes 16 stop slots, repeating
        // the last stop beyond the end, so three stops fill slots 3 to 15 with stop 2. The preset
        // must have at least one stop, or get(-1) throws.
        out.set(PREFIX + "Count", preset.stops().size());
        writeColor(out, PREFIX + "Solid", preset.color());
        for (int i = 0; i < 16; i++) {
            final ColorEffectPreset.Stop stop =
                    preset.stops().get(Math.min(i, preset.stops().size() - 1));
            out.set(PREFIX + "Position" + i, stop.position());
            writeColor(out, PREFIX + "Color" + i, stop.color());
        }
    }

    public static String transform(String source, String suffix, ResourceLocation id) {
        if (suffix.equals(".json")) {
            final JsonObject root = JsonParser.parseString(source).getAsJsonObject();
            root.addProperty("vertex", id.toString());
            root.addProperty("fragment", id.toString());
            root.remove("blend");
            if (root.has("attributes"))
                root.getAsJsonArray("attributes").add("Normal");
            // An existing uniforms array is kept, and the default-preset values are appended to it
            // as float entries of count 1 or 3.
            final JsonArray uniforms = root.has("uniforms") ? root.getAsJsonArray("uniforms") : new JsonArray();
            root.add("uniforms", uniforms);
            upload(ColorEffectPreset.DEFAULT, 0.0,
                    (name, values) -> uniforms.add(uniform(name, values)));
            return root.toString();
        }

        final String renamed = source.replaceFirst(
                "void\\s+main\\s*\\(\\s*\\)",
                "void colorEffectOriginalMain()");
        final int lineEnd = renamed.indexOf('\n') + 1;

        if (suffix.equals(".vsh"))
            return renamed.substring(0, lineEnd)
                    + "in vec3 Normal;\nout float colorEffectProgress;\n"
                    + renamed.substring(lineEnd)
                    + """

                    void main(){ colorEffectOriginalMain(); colorEffectProgress = Normal.x; }
                    """;

        // Each uniform is declared vec3 when it has three values and float otherwise, following
        // upload's order.
        final StringBuilder declarations = new StringBuilder("in float colorEffectProgress;\n");
        upload(ColorEffectPreset.DEFAULT, 0.0,
                (name, values) -> declarations.append("uniform ")
                        .append(values.length == 3 ? "vec3 " : "float ")
                        .append(name)
                        .append(";\n"));

        final StringBuilder sampler = new StringBuilder("""

                vec3 colorEffectSample(float value){
                    vec3 previous = ColorEffectColor0;
                    float position = ColorEffectPosition0;
                """);
        // Unrolled lookup: for each stop i below Count, a value at or below its position blends
        // from the previous stop toward stop i. With stops red at 0 and blue at 1, value 0.25
        // gives 25% blue. Values before the first stop clamp to colour 0, and values after the
        // last return the last colour. The 0.000001 floor avoids dividing by zero when two
        // positions are equal.
        for (int i = 1; i < 16; i++)
            sampler.append("    if(ColorEffectCount > ").append(i).append(".0){\n")
                    .append("        if(value <= ColorEffectPosition").append(i)
                    .append(") return mix(previous, ColorEffectColor").append(i)
                    .append(", clamp((value - position) / max(ColorEffectPosition").append(i)
                    .append(" - position, 0.000001), 0.0, 1.0));\n")
                    .append("        previous = ColorEffectColor").append(i)
                    .append("; position = ColorEffectPosition").append(i).append(";\n    }\n");
        // Cycle mode ignores geometry and uses the phase. Animated gradients shift progress by the
        // phase, with progress scaled by 0.9. Solid mode uses ColorEffectSolid. Brightness here is
        // the brightest channel, unlike ColorEffectShader's luminance.
        sampler.append("""
                    return previous;
                }
                void main(){
                    colorEffectOriginalMain();
                    if(ColorEffectMode < 0.0) return;
                    float progress = clamp(colorEffectProgress, 0.0, 1.0);
                    if(ColorEffectMode > 1.5) progress = ColorEffectPhase;
                    else if(ColorEffectAnimated > 0.5) progress = fract(ColorEffectPhase + progress * 0.9);
                    vec3 tint = ColorEffectMode < 0.5 ? ColorEffectSolid : colorEffectSample(progress);
                    fragColor.rgb = max(fragColor.r, max(fragColor.g, fragColor.b)) * tint;
                }
                """);
        return renamed.substring(0, lineEnd) + declarations + renamed.substring(lineEnd) + sampler;
    }

    /**
     * Unpacks the low 24 bits as red, green and blue in 0..1, so 0xFF8000 becomes (1.0, 0.502,
     * 0.0); higher bits are ignored.
     */
    private static void writeColor(UniformWriter out, String name, int color) {
        out.set(name, ((color >> 16) & 255) / 255.0F,
                ((color >> 8) & 255) / 255.0F,
                (color & 255) / 255.0F);
    }

    /**
     * Builds one json uniform entry whose count equals the number of values.
     */
    private static JsonObject uniform(String name, float[] values) {
        final JsonObject out = new JsonObject();
        out.addProperty("name", name);
        out.addProperty("type", "float");
        out.addProperty("count", values.length);
        final JsonArray array = new JsonArray();
        for (float value : values)
            array.add(value);
        out.add("values", array);
        return out;
    }
}
