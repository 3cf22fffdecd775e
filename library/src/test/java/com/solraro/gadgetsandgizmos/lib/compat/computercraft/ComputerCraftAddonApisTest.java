/*
 * Tests three ComputerCraft pieces. The first installs APIs from registered factories into a
 * computer, with the level kept from a factory until construction ends. The second sums task times
 * in a load observer. The third checks that a terminal preview of no block is empty. The install
 * test registers two factories and builds a computer with a minimal environment. After installing,
 * it checks the returned names, the module names passed on, and what the captured system reports.
 */
package com.solraro.gadgetsandgizmos.lib.compat.computercraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dan200.computercraft.api.filesystem.WritableMount;
import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.core.ComputerContext;
import dan200.computercraft.core.computer.Computer;
import dan200.computercraft.core.computer.ComputerEnvironment;
import dan200.computercraft.core.filesystem.MemoryMount;
import dan200.computercraft.core.metrics.Metric;
import dan200.computercraft.core.metrics.Metrics;
import dan200.computercraft.core.metrics.MetricsObserver;
import dan200.computercraft.core.terminal.Terminal;
import dan200.computercraft.impl.ApiFactories;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** Addon APIs installed into a computer, the load observer and terminal previews. */
class ComputerCraftAddonApisTest {
    @Test
    void addonApisAreInstalledWithTheirNamesAndSeeTheWorldOnlyOnceMade() {
        ServerLevel level = new MinecraftServer().overworld();
        // Holds the system the factory received, so the test can query it after install.
        AtomicReference<IComputerSystem> system = new AtomicReference<>();
        List<String> duringConstruction = new ArrayList<>();
        // Factories go to the global ApiFactories registry, and install later calls each one.
        ApiFactories.register(computer -> {
            system.set(computer);
            // The level is refused while the factory is still building its API.
            try {
                computer.getLevel();
            } catch (IllegalStateException refused) {
                duringConstruction.add(refused.getMessage());
            }
            // One API carrying two names and a module name, so both kinds of output can be
            // checked.
            return new ILuaAPI() {
                @Override
                public String[] getNames() {
                    return new String[] {"gng_demo", "gng_demo_alias"};
                }

                @Override
                public String getModuleName() {
                    return "gng.demo";
                }
            };
        });
        // A factory that declines adds nothing.
        ApiFactories.register(computer -> null);
        // Minimal environment: day 1, time 6, discarded metrics and a 1024-byte in-memory root
        // mount; the terminal is 51 by 19 with colour, and the computer id is 7.
        Computer computer = new Computer(ComputerContext.builder(null).build(), new ComputerEnvironment() {
            @Override public int getDay() { return 1; }
            @Override public double getTimeOfDay() { return 6; }
            @Override public MetricsObserver getMetrics() { return MetricsObserver.discard(); }
            @Override public WritableMount createRootMount() { return new MemoryMount(1024); }
        }, new Terminal(51, 19, true), 7);
        // Set before install, so the system reports this label.
        computer.setLabel("addon host");
        List<String> modules = new ArrayList<>();
        // Takes the level and position as suppliers and a consumer that receives each module name;
        // it returns the API names that were installed.
        List<String> names = ComputerCraftAddonApis.install(computer, () -> level, () -> new BlockPos(1, 2, 3), modules::add);

        // containsAll, not equals, so the check holds whatever other names the list contains.
        assertTrue(names.containsAll(List.of("gng_demo", "gng_demo_alias")));
        // Exactly one module name, so the declining factory added nothing.
        assertEquals(List.of("gng.demo"), modules);
        // getLevel was refused exactly once, during construction.
        assertEquals(1, duringConstruction.size());
        // Once install returns, getLevel answers from the supplier.
        assertEquals(level, system.get().getLevel());
        assertEquals(new BlockPos(1, 2, 3), system.get().getPosition());
        assertEquals("addon host", system.get().getLabel());
        // The three-argument form also rejects a null computer.
        assertThrows(NullPointerException.class, () -> ComputerCraftAddonApis.install(null, () -> level, () -> BlockPos.ZERO));
    }

    @Test
    void theLoadObserverSumsOnlyPositiveTaskTimesAndDrainsOnce() {
        // Only positive values for the two task metrics are summed: 40 + 2 = 42. The -5, the
        // unrelated metric's 100 and the valueless TURN_ON event are all ignored.
        ComputerCraftLoadObserver load = new ComputerCraftLoadObserver();
        load.observe(Metrics.COMPUTER_TASKS, 40);
        load.observe(Metrics.SERVER_TASKS, 2);
        load.observe(Metrics.SERVER_TASKS, -5);
        load.observe(new Metric.Event("other"), 100);
        load.observe(Metrics.TURN_ON);
        assertEquals(42, load.drain());
        // drain resets the total, so a second call gives 0.
        assertEquals(0, load.drain());
    }

    @Test
    void aBlockThatIsNeitherComputerNorMonitorPreviewsNothing() {
        // A null block yields an empty tag rather than an error.
        assertEquals(new CompoundTag(), TerminalPreview.frame(null));
    }
}
