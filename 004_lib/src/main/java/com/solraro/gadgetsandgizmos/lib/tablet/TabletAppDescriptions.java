/*
 * Global registry of extended description text for tablet apps, keyed by app id and safe to use
 * from several threads. An app can be registered only once; details() returns a copy of the
 * registered text, or the app's own description when none is registered.
 */
package com.solraro.gadgetsandgizmos.lib.tablet;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TabletAppDescriptions {
    private static final Map<ResourceLocation, Component> DETAILS = new ConcurrentHashMap<>();

    private TabletAppDescriptions() {}

    public static void register(ResourceLocation appId, Component details) {
        Objects.requireNonNull(appId, "appId");
        Objects.requireNonNull(details, "details");
        // putIfAbsent checks and inserts in one atomic step, so a second registration of the same
        // id fails even when the two calls race; storing a copy keeps later changes to the
        // caller's component out of the map.
        if (DETAILS.putIfAbsent(appId, details.copy()) != null) {
            throw new IllegalStateException("Application details already registered: " + appId);
        }
    }

    public static Component details(TabletAppDefinition app) {
        Objects.requireNonNull(app, "app");
        Component details = DETAILS.get(app.id());
        // Returns a fresh copy so callers cannot change the stored text.
        return details == null ? app.description() : details.copy();
    }
}
