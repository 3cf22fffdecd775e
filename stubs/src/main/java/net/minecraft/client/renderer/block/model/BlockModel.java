// Stand-in for Minecraft client: a block model read from JSON (parent, textures, elements) and its baking, written from this project's calls; not the real API.
package net.minecraft.client.renderer.block.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Parses a model's parent, textures and elements, links parents, resolves texture references and
 * bakes the model without geometry.
 */
public class BlockModel implements UnbakedModel {
    private final ResourceLocation parentLocation;
    private final List<BlockElement> elements;
    private final Map<String, String> textures;
    public BlockModel parent;

    public BlockModel(ResourceLocation parentLocation, List<BlockElement> elements, Map<String, String> textures) {
        this.parentLocation = parentLocation;
        this.elements = new ArrayList<>(elements);
        this.textures = new HashMap<>(textures);
    }

    /** This model's elements, or its parent's when it has none (the list is the model's own, so it can be edited). */
    public List<BlockElement> getElements() {
        return elements.isEmpty() && parent != null ? parent.getElements() : elements;
    }

    @Override
    public void resolveParents(Function<ResourceLocation, UnbakedModel> models) {
        BlockModel model = this;
        List<BlockModel> seen = new ArrayList<>();
        while (model.parentLocation != null && model.parent == null && !seen.contains(model)) {
            seen.add(model);
            if (!(models.apply(model.parentLocation) instanceof BlockModel next)) {
                break;
            }
            model.parent = next;
            model = next;
        }
    }

    /** The material a texture name resolves to through "#" references and the parents; the missing texture if none. */
    public Material getMaterial(String name) {
        String value = name.startsWith("#") ? name : "#" + name;
        for (int depth = 0; depth < 16 && value.startsWith("#"); depth++) {
            value = findTexture(value.substring(1));
            if (value == null) {
                return new Material(TextureAtlas.LOCATION_BLOCKS, ResourceLocation.withDefaultNamespace("missingno"));
            }
        }
        return new Material(TextureAtlas.LOCATION_BLOCKS, ResourceLocation.parse(value));
    }

    private String findTexture(String name) {
        for (BlockModel model = this; model != null; model = model.parent) {
            String value = model.textures.get(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /** Bakes the model: the particle sprite is looked up for real; the stand-in bakes no quads. */
    public BakedModel bake(ModelBaker baker, BlockModel owner, Function<Material, TextureAtlasSprite> sprites, ModelState state,
            boolean guiLight3d) {
        TextureAtlasSprite particle = sprites.apply(owner.getMaterial("particle"));
        return new BakedModel() {
            @Override
            public List<BakedQuad> getQuads(BlockState blockState, Direction side, RandomSource rand) {
                // Minecraft bakes the element faces into quads grouped by cull side, where this
                // stub returns none for any side.
                return List.of();
            }

            @Override
            public boolean useAmbientOcclusion() {
                // This stub always reports ambient occlusion, while Minecraft follows the model's
                // "ambientocclusion" flag, which defaults to true.
                return true;
            }

            @Override
            public boolean isGui3d() {
                return guiLight3d;
            }

            @Override
            public boolean usesBlockLight() {
                return guiLight3d;
            }

            @Override
            public boolean isCustomRenderer() {
                return false;
            }

            @Override
            public TextureAtlasSprite getParticleIcon() {
                return particle;
            }
        };
    }

    /** Reads a block model object: parent, textures and elements. */
    public static class Deserializer implements JsonDeserializer<BlockModel> {
        @Override
        public BlockModel deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject json = element.getAsJsonObject();
            List<BlockElement> elements = new ArrayList<>();
            // Only "elements", "textures" and "parent" are read here; Minecraft's deserializer
            // also reads "display", "ambientocclusion", "gui_light" and "overrides".
            if (json.has("elements")) {
                json.getAsJsonArray("elements").forEach(e -> elements.add(BlockElement.read(e.getAsJsonObject())));
            }
            Map<String, String> textures = new HashMap<>();
            if (json.has("textures")) {
                json.getAsJsonObject("textures").entrySet().forEach(e -> textures.put(e.getKey(), e.getValue().getAsString()));
            }
            ResourceLocation parent = json.has("parent") ? ResourceLocation.parse(json.get("parent").getAsString()) : null;
            return new BlockModel(parent, elements, textures);
        }
    }
}
