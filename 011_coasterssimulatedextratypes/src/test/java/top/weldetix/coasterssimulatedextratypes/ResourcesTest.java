/*
 * Constructs the mod on a hand-built mod bus and binds the client model handler to that bus. It
 * then fires a registry event for every built-in registry, so the mod's entries land in the global
 * registries. Finally it looks up, on the test class path, the model JSON for each of the mod's
 * items, for each model collected by the RegisterAdditional event, and for the four parts of each
 * track style.
 */
package top.weldetix.coasterssimulatedextratypes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.junit.jupiter.api.Test;

/** The mod joined on the client dist: every item and every model the code registers has its file. */
class ResourcesTest {
    private static void exists(ResourceLocation model) {
        // Maps a model id to its resource path, so ns:item/foo becomes
        // assets/ns/models/item/foo.json; the path is also the failure message, which names the
        // missing file.
        String path = "assets/" + model.getNamespace() + "/models/" + model.getPath() + ".json";
        assertNotNull(ResourcesTest.class.getClassLoader().getResource(path), path);
    }

    @Test
    void everyItemAndEveryRegisteredModelHasItsModelFile() {
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        // The container joins the mod list before the mod class is constructed, so the list
        // already holds it while the constructor runs.
        ModList.get().add(new ModContainer(CoastersSimulatedExtraTypes.MODID, modBus));
        new CoastersSimulatedExtraTypes(modBus);
        // Its @EventBusSubscriber binds it to the mod bus on the client dist.
        modBus.register(ClientModelHandler.class);
        for (Registry<?> registry : BuiltInRegistries.all()) {
            // The mod's registrations reach the global registries only through these events;
            // without them the item list below would be empty.
            modBus.post(new RegisterEvent(registry));
        }

        List<ResourceLocation> items = BuiltInRegistries.ITEM.keySet().stream()
            .filter(id -> id.getNamespace().equals(CoastersSimulatedExtraTypes.MODID)).toList();
        // Pins the number of items in the mod's namespace at two, so adding or removing an item
        // fails here until the number changes.
        assertEquals(2, items.size());
        // An item's model is looked up under item/ plus the item's path, in the item's own
        // namespace.
        items.forEach(id -> exists(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath())));

        // post hands back the event it was given, so the models the handler added can be read from
        // it afterwards.
        ModelEvent.RegisterAdditional additional = modBus.post(new ModelEvent.RegisterAdditional());
        additional.getModels().stream().map(ModelResourceLocation::id).forEach(ResourcesTest::exists);
        // Each style gives four part models (centre beam, tie and both rails), each checked by its
        // model location.
        MyTrackModels.STYLES.values().forEach(style -> List.of(style.centerBeam(), style.tie(), style.leftRail(), style.rightRail())
            .forEach(part -> exists(part.modelLocation())));
    }
}
