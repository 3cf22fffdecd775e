/*
 * Derives a tinted variant of an existing core shader. create wraps the resource provider so that
 * files requested under the new id are read from the source shader and rewritten by transform. The
 * JSON is pointed at the new id's programs and gains a Normal attribute. The vertex program
 * forwards Normal as colorEffectTint, and the fragment program swaps its colour for the tint
 * scaled by luminance. withTint builds the vertex format that matches.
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

public final class ColorEffectShader {
	private ColorEffectShader() {
	}

	/**
	 * Copies the base attributes in order, then appends Normal. The one byte of padding follows
	 * Normal's three bytes.
	 */
	public static VertexFormat withTint(VertexFormat base) {
		VertexFormat.Builder builder = VertexFormat.builder();
		List<String> names = base.getElementAttributeNames();
		List<VertexFormatElement> elements = base.getElements();
		for (int i = 0; i < names.size(); i++)
			builder.add(names.get(i), elements.get(i));
		return builder.add("Normal", VertexFormatElement.NORMAL).padding(1).build();
	}

	public static ShaderInstance create(ResourceProvider resources, ResourceLocation source,
			ResourceLocation id, VertexFormat format) throws IOException {
		// Serves the files of the source shader under the new id, rewritten to carry the tint.
		ResourceProvider derived = location -> {
			// With id gadgetsngizmos:color_effect_particle and source minecraft:particle, a
			// request for shaders/core/color_effect_particle.json gets suffix .json and reads
			// shaders/core/particle.json.
			String prefix = "shaders/core/" + id.getPath();
			// Every other location is served unchanged by the underlying provider.
			if (!location.getNamespace().equals(id.getNamespace()) || !location.getPath().startsWith(prefix + "."))
				return resources.getResource(location);
			String suffix = location.getPath().substring(prefix.length());
			Optional<Resource> original = resources.getResource(ResourceLocation.fromNamespaceAndPath(source.getNamespace(),
					"shaders/core/" + source.getPath() + suffix));
			// A missing source file stays missing, so ShaderInstance reports it as usual.
			if (original.isEmpty())
				return original;
			Resource resource = original.get();
			// The rewrite is deferred until the resource is opened, and the resource keeps the
			// source pack.
			return Optional.of(new Resource(resource.source(), () -> {
				StringWriter writer = new StringWriter();
				try (BufferedReader reader = resource.openAsReader()) {
					reader.transferTo(writer);
				}
				String transformed = transform(writer.toString(), suffix, id);
				return new ByteArrayInputStream(transformed.getBytes(StandardCharsets.UTF_8));
			}));
		};
		return new ShaderInstance(derived, id, format);
	}

	public static String transform(String source, String suffix, ResourceLocation id) {
		if (suffix.equals(".json")) {
			JsonObject json = JsonParser.parseString(source).getAsJsonObject();
			// Both programs are renamed to the new id, so they are also fetched through the
			// derived provider and rewritten. Blend settings are dropped so the render type
			// controls blending.
			json.addProperty("vertex", id.toString());
			json.addProperty("fragment", id.toString());
			json.remove("blend");
			if (json.has("attributes"))
				json.getAsJsonArray("attributes").add("Normal");
			return json.toString();
		}
		// Renames the original main and appends a wrapper that passes the tint through or applies it.
		String renamed = source.replaceFirst("void\\s+main\\s*\\(\\s*\\)", "void colorEffectOriginalMain()");
		// Declarations go after the first line, since that is expected to hold the #version
		// directive, which must come first.
		int line = renamed.indexOf('\n') + 1;
		String declarations = suffix.equals(".vsh") ? "in vec3 Normal;\nout vec3 colorEffectTint;\n" : "in vec3 colorEffectTint;\n";
		renamed = renamed.substring(0, line) + declarations + renamed.substring(line);
		if (suffix.equals(".vsh"))
			return renamed + "\nvoid main(){ colorEffectOriginalMain(); colorEffectTint = Normal; }\n";
		// A non-negative tint replaces the output colour with the tint scaled by the output's
		// luminance, so a white fragment takes the tint exactly. The negative marker leaves the
		// colour untouched. The wrapper expects the output variable to be named fragColor.
		return renamed + """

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
