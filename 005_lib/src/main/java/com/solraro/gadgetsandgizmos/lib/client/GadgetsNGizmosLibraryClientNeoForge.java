/*
 * Client-side mod entrypoint. The constructor registers mod-bus listeners for the config screen
 * and for model registration, registers optional subscribers, and then runs the client bootstrap
 * by class name.
 */
package com.solraro.gadgetsandgizmos.lib.client;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextShadows;
import com.solraro.gadgetsandgizmos.lib.client.render.ModelParts;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalModules;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Client-only NeoForge entrypoint for library rendering and GUI configuration screens.
 */
@Mod(value = "gadgetsngizmos", dist = Dist.CLIENT)
public final class GadgetsNGizmosLibraryClientNeoForge {

    public GadgetsNGizmosLibraryClientNeoForge(final IEventBus modEventBus) {
        // At client setup the library's own container gets a config-screen factory. orElseThrow
        // fails setup if the mod id is not loaded, and each screen that is built passes through
        // GuiTextShadows.manage.
        modEventBus.addListener((final FMLClientSetupEvent evt) -> {
            final ModContainer container = ModList.get()
                    .getModContainerById("gadgetsngizmos")
                    .orElseThrow();
            container.registerExtensionPoint(
                    IConfigScreenFactory.class,
                    (IConfigScreenFactory) (cont, parent) -> GuiTextShadows.manage(new ConfigurationScreen(cont, parent))
            );
        });

        modEventBus.addListener(ModelParts::registerModels);
        OptionalModules.registerSubscribers(modEventBus, true);
        // The bootstrap is called by name instead of directly, with the same mod bus as its single
        // argument.
        OptionalModules.invoke(
                "com.solraro.gadgetsandgizmos.lib.client.GadgetsNGizmosLibraryClientBootstrap",
                "register",
                modEventBus);
    }
}
