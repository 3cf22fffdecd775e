// Stand-in for NeoForge FML: a loaded mod, its bus and its configs, written from this project's calls; not the real API.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, this, fileName));
    }

    /** The configs registered so far, in order (the host loads them). */
    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }

    private final java.util.Map<Class<?>, Object> extensionPoints = new java.util.HashMap<>();

    /** Gives the host an extension of this mod (a config screen factory, ...). */
    public <T extends net.neoforged.fml.IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    public <T extends net.neoforged.fml.IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }

    /** What the mod's file says of it (plain: its id, which stands for its name, and no version). */
    public net.neoforged.neoforgespi.language.IModInfo getModInfo() {
        String id = getModId();
        return new net.neoforged.neoforgespi.language.IModInfo() {
            @Override
            public String getModId() {
                return id;
            }

            @Override
            public String getDisplayName() {
                return id;
            }

            @Override
            public Object getVersion() {
                return "0.0.0";
            }
        };
    }
}
