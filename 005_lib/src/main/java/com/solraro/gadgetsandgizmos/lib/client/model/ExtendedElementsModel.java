/*
 * Lets block model JSON give element rotation angles anywhere from -45 to 45 degrees, not only the
 * standard steps. The Loader reads geometry either inline or from another model file, checks each
 * angle, zeroes it so the vanilla BlockModel deserializer accepts it, then rebuilds each rotated
 * element with its recorded angle. The resulting ExtendedElementsModel forwards parent resolution
 * and baking to that BlockModel, first folding any root transform from the baking context into the
 * model state.
 */
package com.solraro.gadgetsandgizmos.lib.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BlockElement;
import net.minecraft.client.renderer.block.model.BlockElementRotation;
import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry;
import net.neoforged.neoforge.client.model.geometry.UnbakedGeometryHelper;

/**
 * Block model geometry allowing element rotations at any angle between -45 and 45 degrees.
 */
public final class ExtendedElementsModel implements IUnbakedGeometry<ExtendedElementsModel> {
	/**
	 * Holds the deserialized model whose elements already carry the restored angles.
	 */
	private final BlockModel model;
	
	private ExtendedElementsModel(BlockModel model) {
		this.model = model;
	}
	
	@Override
	public void resolveParents(Function<ResourceLocation, UnbakedModel> models,
	                           IGeometryBakingContext context) {
		// Parent resolution goes only through the wrapped BlockModel; the baking context is not
		// consulted here.
		model.resolveParents(models);
	}
	
	@Override
	public BakedModel bake(IGeometryBakingContext context, ModelBaker baker,
	                       Function<Material, TextureAtlasSprite> sprites, ModelState state,
	                       ItemOverrides overrides) {
		// An identity root transform leaves the incoming state unchanged.
		if (!context.getRootTransform().isIdentity()) {
			state = UnbakedGeometryHelper.composeRootTransformIntoModelState(state,
					context.getRootTransform());
		}
		// The wrapped model is passed as its own owner.
		return model.bake(baker, model, sprites, state, true);
	}
	
	/**
	 * Loader for extended element models.
	 */
	public static final class Loader
			implements IGeometryLoader<ExtendedElementsModel> {
		/**
		 * Single shared loader; the private constructor prevents other instances.
		 */
		public static final Loader INSTANCE = new Loader();
		
		private Loader() {}
		
		@Override
		public ExtendedElementsModel read(JsonObject source,
		                                  JsonDeserializationContext context) {
			JsonObject json;
			// "source" names another model id, read from the same namespace under models/ with a
			// .json suffix, so "a:block/b" opens "a:models/block/b.json".
			if (source.has("source")) {
				ResourceLocation id = ResourceLocation.parse(source.get("source").getAsString());
				try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
						.openAsReader(id.withPath("models/" + id.getPath() + ".json"))) {
					json = GsonHelper.parse(reader);
					// A nested "geometry" object is used when present, otherwise the whole file.
					if (json.has("geometry"))
						json = json.getAsJsonObject("geometry");
				} catch (IOException err) {
					// Read failures become an IllegalArgumentException that keeps the original
					// cause.
					throw new IllegalArgumentException("Cannot load model geometry " + id, err);
				}
			} else {
				// Copied deeply because the loader key and angles are changed below while the
				// source object must stay as given.
				json = source.getAsJsonObject("geometry").deepCopy();
			}
			// The loader key is dropped so the JSON is read below as a plain block model.
			json.remove("loader");
			JsonArray elements = json.getAsJsonArray("elements");
			// Elements without a rotation keep the default angle of 0.
			float[] angles = new float[elements.size()];
			// Record angles and zero them so the vanilla deserializer accepts them; restored below.
			for (int idx = 0; idx < elements.size(); idx++) {
				JsonObject element = elements.get(idx).getAsJsonObject();
				if (!element.has("rotation"))
					continue;
				JsonObject rotation = element.getAsJsonObject("rotation");
				angles[idx] = rotation.get("angle").getAsFloat();
				// Non-finite angles are rejected along with any beyond 45 either way; 30 passes
				// while -50 throws.
				if (!Float.isFinite(angles[idx]) || Math.abs(angles[idx]) > 45)
					throw new IllegalArgumentException(
							"Element angle must be between -45 and 45 degrees");
				// With rescale set, only 0, 22.5 or 45 in either sign are allowed, so a rescaled
				// 30 degree element throws.
				if (rotation.has("rescale") && rotation.get("rescale").getAsBoolean() &&
					angles[idx] != 0 && Math.abs(angles[idx]) != 22.5F &&
					Math.abs(angles[idx]) != 45)
					throw new IllegalArgumentException(
							"Rescaled elements require a standard Minecraft angle");
				rotation.addProperty("angle", 0);
			}
			// Elements come back in JSON order, so idx below refers to the same element whose
			// angle was recorded.
			BlockModel model = context.deserialize(json, BlockModel.class);
			for (int idx = 0; idx < angles.length; idx++) {
				BlockElement element = model.getElements().get(idx);
				if (element.rotation != null) {
					BlockElementRotation rotation = element.rotation;
					// The replacement keeps the element's origin, axis and rescale and swaps in
					// the recorded angle; elements without a rotation are left as they are.
					model.getElements().set(idx, new BlockElement(element.from, element.to,
							element.faces, new BlockElementRotation(rotation.origin(), rotation.axis(),
							angles[idx], rotation.rescale()), element.shade, element.getFaceData()));
				}
			}
			return new ExtendedElementsModel(model);
		}
	}
}
