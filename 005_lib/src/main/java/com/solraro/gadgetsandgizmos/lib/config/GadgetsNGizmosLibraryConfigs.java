/*
 * Registers the library's config specs with its mod container: the Lua runtime and Lua network
 * settings as server configs (they apply per world and their accessors fall back to built-in
 * values until loaded), the viewfinder and overlay settings as client configs. Each spec gets a
 * file of its own, since a mod holds several specs of one type. The mod id is also registered as
 * the owner of the "<modid>.configuration.<name>" keys that ConfigScreenLabels humanizes.
 */
package com.solraro.gadgetsandgizmos.lib.config;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

public final class GadgetsNGizmosLibraryConfigs {
    private GadgetsNGizmosLibraryConfigs() {
    }

    public static void register(ModContainer container) {
        String id = container.getModId();
        container.registerConfig(ModConfig.Type.SERVER, LuaRuntimeConfig.SPEC, id + "-lua-runtime-server.toml");
        container.registerConfig(ModConfig.Type.SERVER, LuaNetworkConfig.SPEC, id + "-lua-server.toml");
        container.registerConfig(ModConfig.Type.CLIENT, ViewfinderConfig.SPEC, id + "-viewfinder-client.toml");
        container.registerConfig(ModConfig.Type.CLIENT, OverlayInteractionConfig.SPEC, id + "-overlay-client.toml");
        ConfigScreenLabels.register(id);
    }
}
