/*
 * Deprecated static entry point that passes the mod event bus unchanged to
 * GadgetsNGizmosLibraryClientBootstrap.register.
 */
package com.solraro.gadgetsandgizmos.lib.client;

import net.neoforged.bus.api.IEventBus;

/**
 * @deprecated Use {@link GadgetsNGizmosLibraryClientBootstrap}.
 */
@Deprecated(forRemoval = false)
public final class CreateThrustersLibraryClientBootstrap {
    private CreateThrustersLibraryClientBootstrap() {
    }

    public static void register(IEventBus modEventBus) {
        GadgetsNGizmosLibraryClientBootstrap.register(modEventBus);
    }
}
