/*
 * Keeps a global registry of schematic providers in registration order. providers(screen) returns
 * the ones whose supports accepts that screen, and callers then use renderers and apply on those.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialSchematic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

/** Providers for screen-owned tutorial schematics. */
public final class TutorialSchematicProviders {
    private static final Map<ResourceLocation, Provider> PROVIDERS = new LinkedHashMap<>();

    private TutorialSchematicProviders() {}

    /**
     * Registering a second provider under an existing id throws and leaves the first provider in
     * place.
     */
    public static void register(ResourceLocation id, Provider provider) {
        if (PROVIDERS.putIfAbsent(id, provider) != null)
            throw new IllegalArgumentException("Duplicate tutorial schematic provider: " + id);
    }

    public static List<Provider> providers(Screen screen) {
        var result = new ArrayList<Provider>();
        for (var provider : PROVIDERS.values()) if (provider.supports(screen)) result.add(provider);
        return result;
    }

    /**
     * renderers lists the renderer choices for a screen, and apply receives the chosen renderer id
     * and reports success as a boolean.
     */
    public interface Provider {
        boolean supports(Screen screen);
        List<TutorialChoice> renderers(Screen screen);
        boolean apply(Screen screen, TutorialSchematic schematic, String rendererId);
    }
}
