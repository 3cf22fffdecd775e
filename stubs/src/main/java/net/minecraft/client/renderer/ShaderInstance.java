// Stand-in for Minecraft client: a core shader program (reads its JSON definition, programs and uniforms; compiles nothing), written from this project's calls; not the real API.
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * Loads a core shader's JSON definition and, through program, the vertex and fragment sources it
 * names, recording each sampler name and one Uniform per declared uniform with optional initial
 * values; parse errors become IOException. safeGetUniform returns a shared dummy for unknown
 * names.
 */
public class ShaderInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY = new AbstractUniform();
    private final String name;
    private final VertexFormat vertexFormat;
    private final String vertexSource;
    private final String fragmentSource;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private final Map<String, Object> samplers = new LinkedHashMap<>();

    /**
     * Reads shaders/core/&lt;path&gt;.json and the vertex and fragment programs it names (as
     * &lt;namespace&gt;:shaders/core/&lt;program&gt;.vsh / .fsh); a missing or malformed file throws IOException.
     */
    public ShaderInstance(ResourceProvider provider, ResourceLocation id, VertexFormat vertexFormat) throws IOException {
        this.name = id.toString();
        this.vertexFormat = vertexFormat;
        ResourceLocation file = id.withPath("shaders/core/" + id.getPath() + ".json");
        JsonObject json;
        try (Reader reader = provider.openAsReader(file)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException err) {
            throw new IOException("Invalid shader definition " + file, err);
        }
        try {
            vertexSource = program(provider, json.get("vertex").getAsString(), ".vsh");
            fragmentSource = program(provider, json.get("fragment").getAsString(), ".fsh");
            if (json.has("samplers")) {
                for (JsonElement sampler : json.getAsJsonArray("samplers")) {
                    samplers.put(sampler.getAsJsonObject().get("name").getAsString(), null);
                }
            }
            if (json.has("uniforms")) {
                for (JsonElement element : json.getAsJsonArray("uniforms")) {
                    JsonObject uniform = element.getAsJsonObject();
                    String uniformName = uniform.get("name").getAsString();
                    int count = uniform.get("count").getAsInt();
                    Uniform value = new Uniform(uniformName, uniform.get("type").getAsString().startsWith("int"), count);
                    if (uniform.has("values")) {
                        JsonArray values = uniform.getAsJsonArray("values");
                        float[] floats = new float[values.size()];
                        for (int i = 0; i < floats.length; i++) {
                            floats[i] = values.get(i).getAsFloat();
                        }
                        value.set(floats);
                    }
                    uniforms.put(uniformName, value);
                }
            }
        } catch (RuntimeException err) {
            throw new IOException("Invalid shader definition " + file, err);
        }
    }

    private static String program(ResourceProvider provider, String program, String extension) throws IOException {
        ResourceLocation id = ResourceLocation.parse(program);
        try (Reader reader = provider.openAsReader(id.withPath("shaders/core/" + id.getPath() + extension))) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
            return text.toString();
        }
    }

    public String getName() {
        return name;
    }

    /** The vertex and fragment program sources as read (for the host and tests). */
    public String getVertexSource() {
        return vertexSource;
    }

    public String getFragmentSource() {
        return fragmentSource;
    }

    public Uniform getUniform(String uniformName) {
        return uniforms.get(uniformName);
    }

    public AbstractUniform safeGetUniform(String uniformName) {
        Uniform uniform = uniforms.get(uniformName);
        return uniform == null ? DUMMY : uniform;
    }

    /**
     * No program is compiled or linked here, so the id is always 0, and apply and clear do
     * nothing, unlike the real shader.
     */
    public int getId() {
        return 0;
    }

    public void apply() {
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}
