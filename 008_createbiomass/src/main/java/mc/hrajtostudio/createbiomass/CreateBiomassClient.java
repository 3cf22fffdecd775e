/*
 * Performs client-only setup. It installs NeoForge's generic configuration screen as the mod's
 * config screen and subscribes a client setup listener on the mod bus. It is called from the mod
 * constructor only when the code runs on the client.
 */
package mc.hrajtostudio.createbiomass;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public class CreateBiomassClient {
    public static void registerClient(IEventBus modEventBus, ModContainer container) {
        // The factory builds a ConfigurationScreen from the container's registered config specs
        // each time it is opened, with the current screen as the parent to return to.
        container.registerExtensionPoint(IConfigScreenFactory.class, (modContainer, currentScreen) -> new ConfigurationScreen(modContainer, currentScreen));
        modEventBus.addListener(CreateBiomassClient::onClientSetup);
    }

    private static void onClientSetup(final FMLClientSetupEvent event) {
    }
}
