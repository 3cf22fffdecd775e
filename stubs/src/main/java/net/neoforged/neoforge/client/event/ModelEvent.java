// Stand-in for NeoForge: the mod-bus events of model loading and baking, written from this project's calls; not the real API.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event {
    protected ModelEvent() {
    }

    /** Lets mods name extra models to load and bake on their own. */
    public static class RegisterAdditional extends ModelEvent implements IModBusEvent {
        private final Set<ModelResourceLocation> models;

        public RegisterAdditional(Set<ModelResourceLocation> models) {
            this.models = models;
        }

        public RegisterAdditional() {
            this(new LinkedHashSet<>());
        }

        public void register(ModelResourceLocation model) {
            models.add(model);
        }

        /** The models registered so far (for the host and tests). */
        public Set<ModelResourceLocation> getModels() {
            return models;
        }
    }

    /** Lets mods register the loaders of custom model geometries, under the ids model JSON names in "loader". */
    public static class RegisterGeometryLoaders extends ModelEvent implements IModBusEvent {
        private final Map<net.minecraft.resources.ResourceLocation, net.neoforged.neoforge.client.model.geometry.IGeometryLoader<?>> loaders;

        public RegisterGeometryLoaders(Map<net.minecraft.resources.ResourceLocation, net.neoforged.neoforge.client.model.geometry.IGeometryLoader<?>> loaders) {
            this.loaders = loaders;
        }

        public RegisterGeometryLoaders() {
            this(new java.util.LinkedHashMap<>());
        }

        /** Registers a loader; an id registered twice is refused. */
        public void register(net.minecraft.resources.ResourceLocation key, net.neoforged.neoforge.client.model.geometry.IGeometryLoader<?> loader) {
            if (loaders.putIfAbsent(key, loader) != null) {
                throw new IllegalStateException("Geometry loader already registered: " + key);
            }
        }

        /** The loaders registered so far (for the host and tests). */
        public Map<net.minecraft.resources.ResourceLocation, net.neoforged.neoforge.client.model.geometry.IGeometryLoader<?>> getLoaders() {
            return loaders;
        }
    }

    /** Lets mods replace baked models, by editing the map in place. */
    public static class ModifyBakingResult extends ModelEvent implements IModBusEvent {
        private final Map<ModelResourceLocation, BakedModel> models;

        public ModifyBakingResult(Map<ModelResourceLocation, BakedModel> models) {
            this.models = models;
        }

        public Map<ModelResourceLocation, BakedModel> getModels() {
            return models;
        }
    }
}
