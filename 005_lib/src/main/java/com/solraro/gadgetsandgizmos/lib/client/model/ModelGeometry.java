/*
 * Reads element geometry from client model JSON files and memoises the faces and shapes derived
 * from it. surface and shape check their own caches first and otherwise call load, which walks the
 * parent chain to the first file that has elements; ModelElementGeometry then does the geometric
 * work on that JSON. Misses are cached as empty Optionals, so a missing or broken model is read
 * only once until the next reload. A client reload listener clears all three caches so results
 * follow resource changes.
 */
package com.solraro.gadgetsandgizmos.lib.client.model;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.solraro.gadgetsandgizmos.lib.geometry.ModelElementGeometry;
import com.solraro.gadgetsandgizmos.lib.geometry.PlanarSurface;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Caches geometry read from client model files.
 */
@OptionalSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class ModelGeometry {
	/**
	 * Values are Optionals because computeIfAbsent stores nothing for a null result and would
	 * repeat the lookup on every call.
	 */
	private static final Map<ResourceLocation, Optional<JsonObject>> MODELS = new HashMap<>();
	/**
	 * Keyed by the whole query, so the same element and face at two different offsets are cached
	 * separately.
	 */
	private static final Map<Face, Optional<PlanarSurface>> SURFACES = new HashMap<>();
	private static final Map<ResourceLocation, Optional<VoxelShape>> SHAPES = new HashMap<>();
	
	private ModelGeometry() {}
	
	/**
	 * Finds a cuboid face.
	 *
	 * @param model model
	 * @param element element name
	 * @param face source face
	 * @param offset distance perpendicular to the source face
	 * @return surface
	 */
	public static @Nullable PlanarSurface surface(ResourceLocation model, String element,
	                                              Direction face, double offset) {
		// load only touches MODELS, never SURFACES, while running inside this computeIfAbsent.
		return SURFACES.computeIfAbsent(new Face(model, element, face, offset), key -> {
			JsonObject json = load(model);
			return Optional.ofNullable(json == null ? null :
					ModelElementGeometry.surface(json, element, face, offset));
		}).orElse(null);
	}
	
	/**
	 * Finds a shape built from the model's elements.
	 *
	 * @param model model
	 * @return shape
	 */
	public static @Nullable VoxelShape shape(ResourceLocation model) {
		// A model with no resolvable elements caches an empty Optional and yields null.
		return SHAPES.computeIfAbsent(model, key -> {
			JsonObject json = load(key);
			return Optional.ofNullable(json == null ? null : ModelElementGeometry.shape(json));
		}).orElse(null);
	}
	
	@SubscribeEvent
	public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
		// Any resource reload empties all three caches together.
		event.registerReloadListener((ResourceManagerReloadListener) resources -> {
			MODELS.clear();
			SURFACES.clear();
			SHAPES.clear();
		});
	}
	
	/**
	 * Loads geometry from a model file, following parents until one has elements.
	 *
	 * @param model model
	 * @return element geometry
	 */
	private static @Nullable JsonObject load(ResourceLocation model) {
		// A cached empty entry returns null at once without touching the resource manager.
		if (MODELS.containsKey(model)) {return MODELS.get(model).orElse(null);}
		// Tracks visited ids so a parent cycle ends the walk; if A names B as parent and B names
		// A, only two files are read.
		Set<ResourceLocation> visited = new HashSet<>();
		ResourceLocation current = model;
		while (visited.add(current)) {
			Optional<Resource> resource = Minecraft.getInstance().getResourceManager()
					.getResource(current.withPath("models/" + current.getPath() + ".json"));
			// A missing file ends the walk, and the requested id is cached as empty.
			if (resource.isEmpty()) break;
			try (BufferedReader reader = resource.get().openAsReader()) {
				JsonObject json = GsonHelper.parse(reader);
				if (json.has("geometry")) {json = json.getAsJsonObject("geometry");}
				if (json.has("elements")) {
					// Cached under the requested id rather than the parent that supplied the
					// elements, so each child of one parent gets its own entry.
					MODELS.put(model, Optional.of(json));
					return json;
				}
				if (!json.has("parent")) break;
				current = ResourceLocation.parse(json.get("parent").getAsString());
			} catch (IOException | RuntimeException err) {
				LogUtils.getLogger().warn("Could not read display geometry from {}", current, err);
				break;
			}
		}
		// Every failed or element-less walk lands here and records the miss.
		MODELS.put(model, Optional.empty());
		return null;
	}
	
	/**
	 * Query for a planar face.
	 *
	 * @param model model
	 * @param element element
	 * @param face source face
	 * @param offset distance perpendicular to the source face
	 */
	private record Face(ResourceLocation model, String element, Direction face, double offset) {}
}
