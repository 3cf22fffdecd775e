/*
 * Holds the current icon styles for all apps as one immutable map; apply and clear swap the whole
 * map through a volatile field, so readers see either the old set or the new one. An app with no
 * entry gets its default style.
 */
package com.solraro.gadgetsandgizmos.lib.tablet;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class TabletAppIconStyles {
    private static volatile Map<ResourceLocation, TabletAppIconStyle> styles = Map.of();
    private TabletAppIconStyles() {}
    public static void apply(Map<ResourceLocation, TabletAppIconStyle> values) { styles = Map.copyOf(values); }
    /**
     * The default style is built on every call, even when the app has an entry.
     */
    public static TabletAppIconStyle style(TabletAppDefinition app) { return styles.getOrDefault(app.id(), TabletAppIconStyle.defaults(app)); }
    public static void clear() { styles = Map.of(); }
}
