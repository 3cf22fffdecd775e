/*
 * Joins the mod on a client host and checks two things: the mod container offers a config-screen
 * factory whose screen is NeoForge's ConfigurationScreen, and the efficiency setting reads 1.0.
 */
package mc.hrajtostudio.createbiomass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.Test;

/** The mod joined on a client (its own JVM: the host's registries and game bus are global). */
class ClientJoinTest {
    @Test
    void theModListGetsAConfigScreenOnTheClient() throws Exception {
        Host host = Host.join(Dist.CLIENT);

        // orElseThrow fails the test outright when no config-screen extension was registered.
        IConfigScreenFactory factory = host.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        // The parent screen is null; only the created screen's type is checked.
        Screen screen = factory.createScreen(host.container, null);
        assertInstanceOf(ConfigurationScreen.class, screen);
        assertEquals(1.0d, Config.biomassEfficiency);
    }
}
