package calvobex;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.Test;

/** In a production run only /ctf is registered; /traindev is a developer's command. */
class ProductionTest {

    @Test
    void traindevIsLeftOutOfAProductionRun() {
        FMLEnvironment.production = true;
        Host host = Host.join(Dist.DEDICATED_SERVER).startServer();
        var root = host.server.getCommands().getDispatcher().getRoot();
        assertNotNull(root.getChild("ctf"));
        assertNull(root.getChild("traindev"));
    }
}
