/*
 * Deprecated class whose constructor takes the mod event bus and container and does nothing with
 * them.
 */
package com.solraro.gadgetsandgizmos.lib;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;

@Deprecated(forRemoval = false)
public final class CreateThrustersLibraryNeoForge {
    public CreateThrustersLibraryNeoForge(IEventBus modEventBus, ModContainer modContainer) {
    }
}
