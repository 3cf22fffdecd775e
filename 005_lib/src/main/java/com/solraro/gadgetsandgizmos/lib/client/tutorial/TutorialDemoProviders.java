/*
 * Keeps demo providers keyed by id in registration order. TutorialDemo asks providers(screen) for
 * those whose supports accepts the screen, then uses their keys, choices and apply in that order.
 * A duplicate id is rejected.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public final class TutorialDemoProviders
{
    /**
     * apply returns whether this provider handled the key. TutorialDemo counts a failure only when
     * neither the host nor any provider did.
     */
    public interface Provider
    {
        boolean supports(Screen screen);

        List<String> keys(Screen screen);

        default List<TutorialChoice> choices(Screen screen, String key) { return List.of(); }

        boolean apply(Screen screen, String key, JsonArray entries);
    }

    /**
     * The LinkedHashMap fixes the order in which providers are queried and applied.
     */
    private static final Map<ResourceLocation, Provider> PROVIDERS = new LinkedHashMap<>();
    private TutorialDemoProviders() { }

    public static void register(ResourceLocation id, Provider provider)
    {
        // putIfAbsent keeps the first provider registered for an id, then the duplicate throws.
        if (PROVIDERS.putIfAbsent(id, provider) != null) throw new IllegalArgumentException("Duplicate tutorial demo provider: " + id);
    }

    public static List<Provider> providers(Screen screen)
    {
        ArrayList<Provider> res = new ArrayList<>();
        for (Provider provider : PROVIDERS.values()) if (provider.supports(screen)) res.add(provider);
        return res;
    }
}
