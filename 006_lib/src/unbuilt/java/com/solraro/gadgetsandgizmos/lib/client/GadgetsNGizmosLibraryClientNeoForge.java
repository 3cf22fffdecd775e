/*
 * Client-only NeoForge mod entry for id gadgetsngizmos; the loader passes the mod event bus, which
 * is forwarded to the bootstrap.
 */
package com.solraro.gadgetsandgizmos.lib.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod(
        value = "gadgetsngizmos",
        dist = Dist.CLIENT
)
public final class GadgetsNGizmosLibraryClientNeoForge {
    public GadgetsNGizmosLibraryClientNeoForge(IEventBus modEventBus) {
        GadgetsNGizmosLibraryClientBootstrap.register(modEventBus);
    }
}
