// Stand-in for NeoForge FML: the configs every loaded mod registered, written from this project's calls; not the real API.
package net.neoforged.fml.config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

public final class ModConfigs {
    private ModConfigs() {
    }

    public static Set<ModConfig> getConfigSet(ModConfig.Type type) {
        Set<ModConfig> out = new LinkedHashSet<>();
        for (ModContainer container : ModList.get().getMods()) {
            for (ModConfig config : container.getConfigs()) if (config.getType() == type) out.add(config);
        }
        return out;
    }

    public static List<ModConfig> getModConfigs(String modId) {
        List<ModConfig> out = new ArrayList<>();
        ModList.get().getModContainerById(modId).ifPresent(container -> out.addAll(container.getConfigs()));
        return out;
    }
}
