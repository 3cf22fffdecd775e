/*
 * Deprecated client type whose constructor takes the mod event bus; its doc directs callers to
 * GadgetsNGizmosLibraryClientNeoForge.
 */
package com.solraro.gadgetsandgizmos.lib.client;

import net.neoforged.bus.api.IEventBus;

/**
 * @deprecated Use {@link GadgetsNGizmosLibraryClientNeoForge}.
 */
@Deprecated(forRemoval = false)
public final class CreateThrustersLibraryClientNeoForge {
    public CreateThrustersLibraryClientNeoForge(IEventBus modEventBus) {
    }
}
