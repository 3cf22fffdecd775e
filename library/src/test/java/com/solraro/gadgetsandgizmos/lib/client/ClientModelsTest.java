/*
 * Loads model geometry through the loaders the library adds on a mod-style event bus, then bakes
 * it with a minimal context. registerLoaders posts the loader registration event and builds a Gson
 * whose geometry adapter dispatches on each JSON's "loader" key; both tests parse through that
 * shared Gson. bake resolves parents before baking and hands out blank sprites named after their
 * textures. particle reads back the sprite name, so a test can tell which sub-model is active by
 * its particle texture.
 */
package com.solraro.gadgetsandgizmos.lib.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.math.Transformation;
import com.solraro.gadgetsandgizmos.lib.client.model.ConfigurableModel;
import java.util.concurrent.atomic.AtomicBoolean;
import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The library's model geometry loaders, registered on the mod bus and read from model JSON as the host reads it. */
class ClientModelsTest {
    /**
     * Built once before all tests and shared by both.
     */
    private static Gson models;

    @BeforeAll
    static void registerLoaders() {
        // The marker type limits the bus to IModBusEvent events, matching how the mod bus is set
        // up.
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        // Registering the class binds its static listeners, which fill in the loaders when the
        // event below is posted.
        modBus.register(ConfigurableModel.Registration.class);
        // post returns the same event, so its loader map, filled by the listeners, can be read
        // afterwards in the adapter.
        ModelEvent.RegisterGeometryLoaders event = modBus.post(new ModelEvent.RegisterGeometryLoaders());
        // A model JSON's "loader" key picks the registered loader, which reads the rest.
        models = new GsonBuilder().registerTypeAdapter(BlockModel.class, new BlockModel.Deserializer())
            .registerTypeAdapter(IUnbakedGeometry.class, (JsonDeserializer<IUnbakedGeometry<?>>) (json, type, context) ->
                event.getLoaders().get(ResourceLocation.parse(json.getAsJsonObject().get("loader").getAsString()))
                    .read(json.getAsJsonObject(), context))
            .create();
    }

    /**
     * Bakes with an identity root transform and no item transforms, enough for the loaders under
     * test.
     */
    private static BakedModel bake(IUnbakedGeometry<?> geometry) {
        IGeometryBakingContext context = new IGeometryBakingContext() {
            @Override
            public Transformation getRootTransform() {
                return Transformation.identity();
            }

            @Override
            public ItemTransforms getTransforms() {
                return ItemTransforms.NO_TRANSFORMS;
            }
        };
        // Runs before bake, as model loading requires; the lookup gives null for every id, so no
        // parent model is ever found.
        geometry.resolveParents(id -> null, context);
        // Each material becomes a blank sprite named after its texture, so the baked particle
        // sprite's name is the texture path written in the JSON.
        return geometry.bake(context, null, material -> TextureAtlasSprite.blank(material.atlasLocation(), material.texture()),
            new ModelState() {}, ItemOverrides.EMPTY);
    }

    /**
     * Gives the particle sprite's name, e.g. "minecraft:block/stone" for the legacy model below.
     */
    private static String particle(BakedModel model) {
        return model.getParticleIcon().contents().name().toString();
    }

    @Test
    void configurableModelFollowsTheSwitchRegisteredForItsChoice() {
        // The two sub-models differ only in particle texture, which is what particle compares.
        BakedModel model = bake(models.fromJson("""
            {"loader": "gadgetsngizmos:configurable", "choice": "gadgetsngizmos:test_glass",
             "legacy": {"textures": {"particle": "minecraft:block/stone"}},
             "alternate": {"textures": {"particle": "minecraft:block/glass"}}}""", IUnbakedGeometry.class));
        // No switch yet: the legacy model.
        assertEquals("minecraft:block/stone", particle(model));
        // An AtomicBoolean lets the registered supplier's answer be flipped after registration.
        AtomicBoolean alternate = new AtomicBoolean(true);
        // Registered after baking, and asked on every query.
        ConfigurableModel.register(ResourceLocation.parse("gadgetsngizmos:test_glass"), alternate::get);
        assertEquals("minecraft:block/glass", particle(model));
        alternate.set(false);
        // The same baked model changes its answer without rebaking, because the supplier is read
        // again.
        assertEquals("minecraft:block/stone", particle(model));
        // A second switch for a choice that already has one is rejected.
        assertThrows(IllegalArgumentException.class,
            () -> ConfigurableModel.register(ResourceLocation.parse("gadgetsngizmos:test_glass"), () -> true));
    }

    @Test
    void extendedElementsTakeAnyAngleWithinFortyFiveDegrees() {
        // The first %s fills the angle and the second adds optional rotation fields.
        String element = """
            {"loader": "gadgetsngizmos:extended_elements", "geometry": {"elements": [
             {"from": [0, 0, 0], "to": [16, 8, 16]},
             {"from": [4, 0, 4], "to": [12, 16, 12], "rotation": {"origin": [8, 8, 8], "axis": "y", "angle": %s%s}}]}}""";
        // Kept as a JsonObject so the test can check it was left unchanged after loading.
        JsonObject json = JsonParser.parseString(element.formatted("30", "")).getAsJsonObject();
        // 30 degrees lies between vanilla's 22.5-degree steps, yet loading and baking succeed.
        bake(models.fromJson(json, IUnbakedGeometry.class));
        // The given JSON keeps its angle: the loader edits a copy.
        assertEquals(30F, json.getAsJsonObject("geometry").getAsJsonArray("elements").get(1).getAsJsonObject()
            .getAsJsonObject("rotation").get("angle").getAsFloat());
        // -45 with rescale is accepted.
        models.fromJson(element.formatted("-45", ", \"rescale\": true"), IUnbakedGeometry.class);
        // -50 is past the 45-degree limit, so loading fails.
        assertThrows(IllegalArgumentException.class, () -> models.fromJson(element.formatted("-50", ""), IUnbakedGeometry.class));
        // Rescale is refused at 30 degrees, although it was accepted at -45 above.
        assertThrows(IllegalArgumentException.class,
            () -> models.fromJson(element.formatted("30", ", \"rescale\": true"), IUnbakedGeometry.class));
    }
}
