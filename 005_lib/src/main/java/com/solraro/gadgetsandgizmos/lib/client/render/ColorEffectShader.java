/*
 * create builds a ShaderInstance under id whose program description and GLSL sources are read from
 * coreShader and rewritten while they load. The wrapping provider intercepts only paths of the
 * form shaders/core/<id path>.<suffix> in id's namespace. For those it loads the same suffix from
 * the core shader and passes the text through the chosen transform; every other lookup goes to the
 * original manager unchanged. create uses this class's transform, createPreset uses
 * ColorEffectShaderPreset.transform, and both register the same transform with
 * DerivedShaderResources.derive before the instance is built.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * Derives a tinted copy of a Minecraft core shader without mutating the
 * vanilla shader files.
 */
public final class ColorEffectShader {

    private ColorEffectShader() {}

    /**
     * Copies base's attribute names and elements in order, since both lists are parallel. It then
     * appends a Normal attribute to carry the tint, followed by one padding byte.
     */
    public static VertexFormat withTint(VertexFormat base)
    {
        final VertexFormat.Builder builder = VertexFormat.builder();
        final List<String> names = base.getElementAttributeNames();
        final List<VertexFormatElement> elements = base.getElements();
        for (int i = 0; i < names.size(); i++)
            builder.add(names.get(i), elements.get(i));
        return builder.add("Normal", VertexFormatElement.NORMAL).padding(1).build();
    }

    public static ShaderInstance create(ResourceProvider manager,
                                        ResourceLocation coreShader,
                                        ResourceLocation id,
                                        VertexFormat format) throws IOException
    {
        return create(manager, coreShader, id, format,
                (suffix, source) -> transform(source, suffix, id));
    }

    public static ShaderInstance createPreset(ResourceProvider manager,
                                              ResourceLocation coreShader,
                                              ResourceLocation id,
                                              VertexFormat format) throws IOException
    {
        return create(manager, coreShader, id, format,
                (suffix, source) -> ColorEffectShaderPreset.transform(source, suffix, id));
    }

    private static ShaderInstance create(ResourceProvider manager,
                                         ResourceLocation coreShader,
                                         ResourceLocation id,
                                         VertexFormat format,
                                         DerivedShaderResources.Transform transform) throws IOException
    {
        DerivedShaderResources.derive(id, coreShader, transform);
        final ResourceProvider derived = location ->
        {
            final String prefix = "shaders/core/" + id.getPath();
            // The dot after the prefix limits matching to exact ids. With id path "tint",
            // "shaders/core/tint.vsh" yields suffix ".vsh" and is read from the core shader's
            // ".vsh". "shaders/core/tinted.vsh" is passed through untouched.
            if (!location.getNamespace().equals(id.getNamespace())
                    || !location.getPath().startsWith(prefix + "."))
                return manager.getResource(location);
            final String suffix = location.getPath().substring(prefix.length());
            final Optional<Resource> source = manager.getResource(
                    ResourceLocation.fromNamespaceAndPath(coreShader.getNamespace(),
                            "shaders/core/" + coreShader.getPath() + suffix));
            // If the core shader has no file for this suffix, the empty result is returned as is.
            if (source.isEmpty())
                return source;
            final Resource resource = source.get();
            // Keeps the original pack source. Each time the stream is opened, the whole core file
            // is read and transformed again.
            return Optional.of(new Resource(resource.source(), () ->
            {
                final StringWriter writer = new StringWriter();
                try (BufferedReader reader = resource.openAsReader())
                {
                    reader.transferTo(writer);
                }
                final String transformed = transform.apply(suffix, writer.toString());
                return new ByteArrayInputStream(transformed.getBytes(StandardCharsets.UTF_8));
            }));
        };
        return new ShaderInstance(derived, id, format);
    }

    /**
     * For ".json", vertex and fragment are pointed at derivedId so both stages load back through
     * the intercepting provider. The blend entry is dropped, and Normal is appended only if an
     * attributes array already exists.
     */
    public static String transform(String source, String suffix, ResourceLocation derivedId)
    {
        if (suffix.equals(".json"))
        {
            final JsonObject root = JsonParser.parseString(source).getAsJsonObject();
            root.addProperty("vertex", derivedId.toString());
            root.addProperty("fragment", derivedId.toString());
            root.remove("blend");
            if (root.has("attributes"))
                root.getAsJsonArray("attributes").add("Normal");
            return root.toString();
        }

        // Only the first main is renamed. The new declarations go after the first line; if the
        // source has no newline, indexOf gives -1, lineEnd is 0 and they go at the very start.
        final String renamed = source.replaceFirst(
                "void\\s+main\\s*\\(\\s*\\)",
                "void colorEffectOriginalMain()");
        final int lineEnd = renamed.indexOf('\n') + 1;
        final String declaration = suffix.equals(".vsh")
                ? "in vec3 Normal;\nout vec3 colorEffectTint;\n"
                : "in vec3 colorEffectTint;\n";
        final String withDeclaration = renamed.substring(0, lineEnd)
                + declaration
                + renamed.substring(lineEnd);

        if (suffix.equals(".vsh"))
            return withDeclaration + """

                    void main(){ colorEffectOriginalMain(); colorEffectTint = Normal; }
                    """;

        // A negative tint x, which the vertex consumer writes for an inactive preset, leaves the
        // colour untouched. Otherwise the colour becomes its Rec. 709 luminance times the tint, so
        // white (1,1,1) becomes exactly the tint.
        return withDeclaration + """

                void main(){
                    colorEffectOriginalMain();
                    if(colorEffectTint.x >= 0.0){
                        float brightness = dot(fragColor.rgb, vec3(0.2126, 0.7152, 0.0722));
                        fragColor.rgb = brightness * colorEffectTint;
                    }
                }
                """;
    }
}
