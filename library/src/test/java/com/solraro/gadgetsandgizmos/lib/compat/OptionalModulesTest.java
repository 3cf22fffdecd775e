/*
 * Tests subscriber binding, availability checks and reflective entrypoint calls, all driven by a
 * manifest resource that belongs to this test. Setup fixes the dist to a dedicated server and adds
 * a mod container under the library's id. The nested static classes act as listeners and
 * entrypoints named in the manifest. Every listener appends to the shared SEEN list, so its order
 * shows which listeners ran and when.
 */
package com.solraro.gadgetsandgizmos.lib.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The manifest rules OptionalModules binds and invokes by, with a manifest of this test's own. */
class OptionalModulesTest {
    private static final String MANIFEST = "/META-INF/gadgetsngizmostest/modules.properties";
    /**
     * Static and package-private so the nested listeners can append to it; the first test expects
     * it to hold nothing before its first post.
     */
    static final List<String> SEEN = new ArrayList<>();
    /**
     * Both added to the library's container and handed to registerSubscribers as the mod bus.
     */
    private static final IEventBus MOD_BUS = BusBuilder.builder().markerType(IModBusEvent.class).build();

    @BeforeAll
    static void loadTheLibrary() {
        // A server dist, so entries that need the client are skipped.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        // Adds a container under the library's mod id, so it counts as loaded.
        ModList.get().add(new ModContainer("gadgetsngizmos", MOD_BUS));
    }

    @Test
    void bindsTheSubscribersWhoseModsAreLoadedOnTheirSide() {
        OptionalModules.registerSubscribers(MOD_BUS, false, MANIFEST);
        // Game events go on the NeoForge bus and mod events on MOD_BUS.
        NeoForge.EVENT_BUS.post(new GameEvent());
        MOD_BUS.post(new ModEvent());
        // In manifest order: Gated needs a mod that is absent, ClientOnly a client call on a client
        // dist; Mixed listens on both buses, each listener bound to its own.
        assertEquals(List.of("mixed game", "present", "mixed mod"), SEEN);

        // A class is bound once, however often its manifest is read.
        OptionalModules.registerSubscribers(MOD_BUS, false, MANIFEST);
        // After clearing, one "mixed game" and one "present" show that the second read bound
        // nothing twice.
        SEEN.clear();
        NeoForge.EVENT_BUS.post(new GameEvent());
        assertEquals(List.of("mixed game", "present"), SEEN);
    }

    @Test
    void aNestedClassFollowsItsOuterClassEntry() {
        assertFalse(OptionalModules.isAvailable(Entry.class.getName(), MANIFEST));
        // Inner follows the verdict on its outer class Entry.
        assertFalse(OptionalModules.isAvailable(Entry.Inner.class.getName(), MANIFEST));
        assertTrue(OptionalModules.isAvailable(Present.class.getName(), MANIFEST));
        // A class the manifest does not list is treated as available.
        assertTrue(OptionalModules.isAvailable("some.unlisted.Module", MANIFEST));
    }

    @Test
    void aMissingManifestIsAnError() {
        // The message includes the manifest path that was asked for.
        IllegalStateException error = assertThrows(IllegalStateException.class,
            () -> OptionalModules.registerSubscribers(MOD_BUS, false, "/META-INF/nosuchmod/modules.properties"));
        assertEquals("The optional module manifest is missing: /META-INF/nosuchmod/modules.properties", error.getMessage());
    }

    /** invoke checks the library's manifest, then calls the static entrypoint by reflection. */
    @Test
    void invokesStaticEntrypointsAndPassesOnTheirFailures() {
        // Cleared because the list is static and would keep calls from earlier runs.
        Entrypoint.calls.clear();
        // The trailing "x" becomes run's String argument.
        OptionalModules.invoke(Entrypoint.class.getName(), "run", "x");
        assertEquals(List.of("x"), Entrypoint.calls);

        // No method named "missing" exists, and the test expects an error whose message starts
        // with "Ambiguous optional module entrypoint".
        IllegalStateException ambiguous = assertThrows(IllegalStateException.class,
            () -> OptionalModules.invoke(Entrypoint.class.getName(), "missing"));
        assertTrue(ambiguous.getMessage().startsWith("Ambiguous optional module entrypoint"));
        // An exception from the entrypoint is wrapped, with the same instance as the cause.
        IllegalStateException failed = assertThrows(IllegalStateException.class,
            () -> OptionalModules.invoke(Entrypoint.class.getName(), "fail"));
        assertSame(Entrypoint.FAILURE, failed.getCause());
        // An unknown class fails with ClassNotFoundException as the cause.
        IllegalStateException absent = assertThrows(IllegalStateException.class,
            () -> OptionalModules.invoke("com.example.NoSuchModule", "run"));
        assertTrue(absent.getCause() instanceof ClassNotFoundException);
    }

    public static final class GameEvent extends Event {
    }

    /**
     * Implements IModBusEvent so MOD_BUS, built with that marker, accepts it.
     */
    public static final class ModEvent extends Event implements IModBusEvent {
    }

    /**
     * Listeners are static methods, so binding the class needs no instance.
     */
    public static final class Present {
        @SubscribeEvent
        public static void on(GameEvent event) {
            SEEN.add("present");
        }
    }

    public static final class Gated {
        @SubscribeEvent
        public static void on(GameEvent event) {
            SEEN.add("gated");
        }
    }

    public static final class ClientOnly {
        @SubscribeEvent
        public static void on(GameEvent event) {
            SEEN.add("client");
        }
    }

    /**
     * Has one listener per bus, each bound according to its event type.
     */
    public static final class Mixed {
        @SubscribeEvent
        public static void game(GameEvent event) {
            SEEN.add("mixed game");
        }

        @SubscribeEvent
        public static void mod(ModEvent event) {
            SEEN.add("mixed mod");
        }
    }

    /**
     * Exists only so its name, and its nested class's name, can be passed to isAvailable.
     */
    public static final class Entry {
        public static final class Inner {
        }
    }

    /**
     * Its static methods are called only through OptionalModules.invoke by name.
     */
    public static final class Entrypoint {
        static final List<String> calls = new ArrayList<>();
        /**
         * A single instance, so assertSame can check that the cause is this exact object.
         */
        static final RuntimeException FAILURE = new RuntimeException("entrypoint failed");

        public static void run(String value) {
            calls.add(value);
        }

        public static void fail() {
            throw FAILURE;
        }
    }
}
