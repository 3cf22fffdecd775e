/*
 * Defines a model geometry that holds two block models, a legacy one and an alternate one, and
 * picks between them at render time through a boolean switch registered under an id. The Loader
 * reads the id and both models from JSON, resolveParents and bake prepare both models, and the
 * baked wrapper asks the registered supplier on every query which model to delegate to.
 * Registration adds this loader and the extended-elements loader when geometry loaders are
 * registered. The supplier is looked up by id only when a query runs, so register may happen
 * before or after baking, and an id with no supplier renders the legacy model.
 */
package com.solraro.gadgetsandgizmos.lib.client.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.CompositeModel;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry;
import net.neoforged.neoforge.client.model.geometry.UnbakedGeometryHelper;

public final class ConfigurableModel implements IUnbakedGeometry<ConfigurableModel> {
    /**
     * A concurrent map that register writes to and every render query of a baked model reads from;
     * each id can hold one switch.
     */
    private static final Map<ResourceLocation, BooleanSupplier> CHOICES = new ConcurrentHashMap<>();
    /**
     * Id looked up in CHOICES each time a baked model decides which variant to show.
     */
    private final ResourceLocation choice;
    private final BlockModel legacy;
    private final BlockModel alternate;
    /**
     * When true, each variant keeps the item transforms of its own baked model; otherwise both use
     * the transforms of the baking context.
     */
    private final boolean variantTransforms;

    private ConfigurableModel(
            ResourceLocation choice,
            BlockModel legacy,
            BlockModel alternate,
            boolean variantTransforms
    ) {
        this.choice = choice;
        this.legacy = legacy;
        this.alternate = alternate;
        this.variantTransforms = variantTransforms;
    }

    /**
     * A supplier returning true selects the alternate model. A second registration for the same id
     * throws instead of replacing the first, and putIfAbsent makes the check and the insert a
     * single atomic step.
     */
    public static void register(ResourceLocation id, BooleanSupplier alternate) {
        if (CHOICES.putIfAbsent(id, alternate) != null) {
            throw new IllegalArgumentException("Model choice already registered: " + id);
        }
    }

    @Override
    public void resolveParents(Function<ResourceLocation, UnbakedModel> models, IGeometryBakingContext context) {
        // Both variants need their parent chains resolved before bake, since either may end up
        // being rendered.
        legacy.resolveParents(models);
        alternate.resolveParents(models);
    }

    @Override
    public BakedModel bake(
            IGeometryBakingContext context,
            ModelBaker baker,
            Function<Material, TextureAtlasSprite> sprites,
            ModelState state,
            ItemOverrides overrides
    ) {
        // A non-identity root transform from the geometry context is folded into the model state
        // so that both variants receive it; with the identity transform the state is passed
        // through unchanged.
        if (!context.getRootTransform().isIdentity()) {
            state = UnbakedGeometryHelper.composeRootTransformIntoModelState(state, context.getRootTransform());
        }
        // Both variants are baked up front with the same sprites and state, so switching later
        // costs only a supplier call.
        var first = legacy.bake(baker, legacy, sprites, state, true);
        var second = alternate.bake(baker, alternate, sprites, state, true);

        return new Baked(
                first,
                second,
                variantTransforms ? first.getTransforms() : context.getTransforms(),
                variantTransforms ? second.getTransforms() : context.getTransforms(),
                overrides,
                () -> {
                    // The selector is fetched on each call rather than captured at bake time, so a
                    // choice registered after baking still takes effect; with none registered the
                    // result is false and the legacy model is used.
                    var selector = CHOICES.get(choice);
                    return selector != null && selector.getAsBoolean();
                });
    }

    /**
     * Wrapper whose originalModel is the legacy variant. Quad, particle and render-type queries go
     * to whichever variant the switch selects at the moment of the call, while the overrides are
     * shared by both.
     */
    private static final class Baked extends BakedModelWrapper<BakedModel> {
        private final BakedModel alternate;
        private final BooleanSupplier enabled;
        private final ItemTransforms transforms;
        private final ItemTransforms alternateTransforms;
        private final ItemOverrides overrides;
        /**
         * Render passes for each variant, built once in the constructor so getRenderPasses only
         * has to pick a list.
         */
        private final List<BakedModel> legacyPasses;
        private final List<BakedModel> alternatePasses;

        private Baked(
                BakedModel legacy,
                BakedModel alternate,
                ItemTransforms transforms,
                ItemTransforms alternateTransforms,
                ItemOverrides overrides,
                BooleanSupplier enabled
        ) {
            super(legacy);
            this.alternate = alternate;
            this.enabled = enabled;
            this.transforms = transforms;
            this.overrides = overrides;
            this.alternateTransforms = alternateTransforms;
            this.legacyPasses = passes(legacy, transforms);
            this.alternatePasses = passes(alternate, alternateTransforms);
        }

        private static List<BakedModel> passes(BakedModel model, ItemTransforms transforms) {
            var result = new ArrayList<BakedModel>();
            collectPasses(model, transforms, result);
            // An immutable copy, so the cached pass lists can be handed out directly.
            return List.copyOf(result);
        }

        // Flattens composite models into their parts, wrapping each with the given item transforms.
        private static void collectPasses(BakedModel model, ItemTransforms transforms, List<BakedModel> target) {
            // Recursion ends at non-composite models, so nested composites are flattened
            // completely; ItemStack.EMPTY is passed because passes are gathered once at
            // construction, not per item.
            if (model instanceof CompositeModel.Baked) {
                for (BakedModel part : model.getRenderPasses(ItemStack.EMPTY, false)) {
                    collectPasses(part, transforms, target);
                }
            } else {
                // Each leaf is wrapped so that its item transforms come from the variant instead
                // of from the part itself.
                target.add(new ItemPass(model, transforms));
            }
        }

        /**
         * Evaluates the switch on every call; originalModel is the legacy model handed to super.
         */
        private BakedModel selected() {
            return enabled.getAsBoolean() ? alternate : originalModel;
        }

        @Override
        public ItemOverrides getOverrides() {
            // The overrides given at bake are returned whichever variant is active.
            return overrides;
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            // Delegates to the data-aware overload with empty model data and no layer, so the
            // selection happens in one place.
            return getQuads(state, side, random, ModelData.EMPTY, null);
        }

        @Override
        public List<BakedQuad> getQuads(
                BlockState state,
                Direction side,
                RandomSource random,
                ModelData data,
                RenderType layer
        ) {
            return selected().getQuads(state, side, random, data, layer);
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            return selected().getParticleIcon();
        }

        @Override
        public TextureAtlasSprite getParticleIcon(ModelData data) {
            return selected().getParticleIcon(data);
        }

        @Override
        public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
            return selected().getRenderTypes(state, random, data);
        }

        @Override
        public List<RenderType> getRenderTypes(ItemStack stack, boolean approximate) {
            return selected().getRenderTypes(stack, approximate);
        }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean approximate) {
            // Returns the cached pass list matching the switch; each pass carries the transforms
            // of its variant.
            return enabled.getAsBoolean() ? alternatePasses : legacyPasses;
        }

        @Override
        public ItemTransforms getTransforms() {
            // Chosen by the same switch as selected(), so the transform set belongs to the variant
            // whose geometry is being drawn.
            return enabled.getAsBoolean() ? alternateTransforms : transforms;
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext transformType, PoseStack poseStack, boolean applyLeftHandTransform) {
            // Applies the transform for the display context from the currently selected set and
            // returns this wrapper, so later quad queries still go through the switch.
            getTransforms().getTransform(transformType).apply(applyLeftHandTransform, poseStack);
            return this;
        }
    }

    /**
     * Wraps one render pass to replace only its item transforms; all geometry queries go to the
     * wrapped part.
     */
    private static final class ItemPass extends BakedModelWrapper<BakedModel> {
        private final ItemTransforms transforms;

        private ItemPass(BakedModel model, ItemTransforms transforms) {
            super(model);
            this.transforms = transforms;
        }

        @Override
        public ItemTransforms getTransforms() {
            return transforms;
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext transformType, PoseStack poseStack, boolean applyLeftHandTransform) {
            transforms.getTransform(transformType).apply(applyLeftHandTransform, poseStack);
            return this;
        }
    }

    public static final class Loader implements IGeometryLoader<ConfigurableModel> {
        public static final Loader INSTANCE = new Loader();

        private Loader() {}

        @Override
        public ConfigurableModel read(JsonObject json, JsonDeserializationContext context) {
            // Reads the keys choice (a resource location string), legacy and alternate (block
            // model objects) and an optional variant_transforms flag that is false when absent; a
            // missing choice key fails when getAsString is called on the null element.
            return new ConfigurableModel(
                    ResourceLocation.parse(json.get("choice").getAsString()),
                    context.deserialize(json.getAsJsonObject("legacy"), BlockModel.class),
                    context.deserialize(json.getAsJsonObject("alternate"), BlockModel.class),
                    json.has("variant_transforms") && json.get("variant_transforms").getAsBoolean());
        }
    }

    @OptionalSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void loaders(ModelEvent.RegisterGeometryLoaders event) {
            // Registers this geometry under gadgetsngizmos:configurable and the extended-elements
            // geometry under gadgetsngizmos:extended_elements, the loader ids that model JSON
            // files name.
            event.register(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "configurable"), Loader.INSTANCE);
            event.register(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "extended_elements"), ExtendedElementsModel.Loader.INSTANCE);
        }
    }
}
