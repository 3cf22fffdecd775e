/*
 * Links this tutorial runtime with a second one loaded next to it, reaching the other through
 * reflection and TutorialRuntimeBridge. link() is run once and registers sandbox resolvers in both
 * directions. It then either puts a proxy in place as the TutorialCatalog provider or registers a
 * host lookup with the owning runtime. foreignHost and foreignVisible turn screens from the other
 * runtime into this runtime's host and visible-screen views, and history forwards TutorialHistory
 * calls.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialIsolation;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialRuntime;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialRuntimeBridge;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public final class TutorialClientRuntime
{
    /**
     * Set on the first link() call so that later calls return at once; link() is synchronized so
     * that only one thread can set it.
     */
    private static boolean linked;
    // Guards against re-entrant host lookups through the other tutorial runtime.
    private static final ThreadLocal<Boolean> RESOLVING = new ThreadLocal<>();

    private TutorialClientRuntime()
    {
    }

    public static TutorialHost foreignHost(Screen screen)
    {
        // A nested lookup on the same thread gets null instead of recursing.
        if(Boolean.TRUE.equals(RESOLVING.get()))
            return null;
        RESOLVING.set(true);
        // The two literals being compared are equal, so other is always "guidedtutorials".
        String other = "gadgetsngizmos".equals("gadgetsngizmos")
                ? "guidedtutorials" : "gadgetsngizmos";
        try
        {
            // Loading with initialize false only checks whether the other runtime's class exists,
            // without running its static setup.
            Class<?> api = Class.forName(TutorialRuntime.type(other,
                    "client.TutorialHost"), false, TutorialClientRuntime.class.getClassLoader());
            // A screen that already implements the other runtime's host type is bridged directly,
            // without a registry lookup.
            if(api.isInstance(screen))
                return (TutorialHost) TutorialRuntimeBridge.host(screen, other, "gadgetsngizmos");
            Class<?> entries = Class.forName(TutorialRuntime.type(other,
                    "client.GuidedTutorials"), false, TutorialClientRuntime.class.getClassLoader());
            // Takes the first public registeredHost method that has one parameter and invokes it
            // statically with the screen, then bridges whatever that call returns.
            Method lookup = Arrays.stream(entries.getMethods())
                    .filter(method -> method.getName().equals("registeredHost"))
                    .filter(method -> method.getParameterCount() == 1)
                    .findFirst().orElse(null);
            return lookup == null ? null : (TutorialHost) TutorialRuntimeBridge.host(
                    lookup.invoke(null, screen), other, "gadgetsngizmos");
        }
        catch(ClassNotFoundException ignored)
        {
            return null;
        }
        catch(ReflectiveOperationException err)
        {
            throw new IllegalStateException("Cannot resolve a compatible tutorial host", err);
        }
        finally
        {
            RESOLVING.remove();
        }
    }

    /** Resolves an open sandbox screen of the other tutorial runtime to the screen it hosts. */
    public static Screen foreignVisible(Screen screen)
    {
        String other = "gadgetsngizmos".equals("gadgetsngizmos")
                ? "guidedtutorials" : "gadgetsngizmos";
        // The screen is returned unchanged when it is null, when the other runtime is absent, when
        // it is not that runtime's sandbox, or when the sandbox is closed.
        if(screen == null || !TutorialRuntime.present(other))
            return screen;
        try
        {
            Class<?> type = Class.forName(TutorialRuntime.type(other,
                    "client.TutorialSandboxScreen"));
            if(!type.isInstance(screen) || (Boolean) type.getMethod("closed").invoke(screen))
                return screen;
            return (Screen) type.getMethod("sandbox").invoke(screen);
        }
        catch(ReflectiveOperationException err)
        {
            throw new IllegalStateException("Cannot resolve the other tutorial sandbox", err);
        }
    }

    public static synchronized void link()
    {
        if(linked)
            return;
        linked = true;
        String other = "gadgetsngizmos".equals("gadgetsngizmos")
                ? "guidedtutorials" : "gadgetsngizmos";
        if(TutorialRuntime.present(other))
        {
            // Resolvers go both ways: this runtime looks through the other's open sandboxes, and
            // the other looks through this runtime's open sandboxes.
            TutorialSandboxScreen.addVisibleResolver(TutorialClientRuntime::foreignVisible);
            TutorialRuntimeBridge.call(other, "client.TutorialSandboxScreen", "addVisibleResolver",
                    (UnaryOperator<Screen>) screen -> screen
                            instanceof TutorialSandboxScreen sandbox && !sandbox.closed()
                            ? sandbox.sandbox() : screen);
        }
        if("gadgetsngizmos".equals("guidedtutorials")
                && TutorialRuntime.present("gadgetsngizmos"))
            TutorialRuntimeBridge.call("gadgetsngizmos",
                    "network.PayloadTransferChannel", "addSendGuard",
                    (BooleanSupplier) TutorialIsolation::localActive);
        // When this runtime reports itself active it hosts tutorials on its own and only installs
        // the catalog alias, then stops before registering with an owner.
        if(TutorialRuntime.active())
        {
            if(TutorialRuntime.active("guidedtutorials")
                    && TutorialRuntime.present("gadgetsngizmos"))
            {
                linkCatalog();
            }
            return;
        }
        String winner = TutorialRuntime.owner().id();
        // Otherwise the owning runtime is given a lookup under gadgetsngizmos:runtime_hosts that
        // turns GuidedTutorials.registeredHost results into the owner's types.
        TutorialRuntimeBridge.call(winner, "client.GuidedTutorials", "register",
                ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "runtime_hosts"),
                (Function<Screen, Object>) screen -> TutorialRuntimeBridge.host(
                        GuidedTutorials.registeredHost(screen), "gadgetsngizmos", winner));
    }

    private static void linkCatalog()
    {
        try
        {
            Class<?> api = Class.forName(TutorialRuntime.type("gadgetsngizmos",
                    "client.TutorialCatalog$Provider"));
            // The proxy implements the gadgetsngizmos catalog Provider interface, sending entries
            // calls to GuidedTutorials.catalog, with the result converted, and start calls to
            // GuidedTutorials.launch.
            Object alias = Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] { api },
                    (proxy, method, args) -> {
                        if(method.getName().equals("entries"))
                            return TutorialRuntimeBridge.convert(GuidedTutorials.catalog(
                                    (Screen) args[0]), "gadgetsngizmos");
                        if(method.getName().equals("start"))
                            return GuidedTutorials.launch((Screen) args[0],
                                    (ResourceLocation) args[1]);
                        return method.getName().equals("toString")
                                ? "Selected tutorial catalog" : null;
                    });
            TutorialRuntimeBridge.call("gadgetsngizmos", "client.TutorialCatalog",
                    "setProvider", alias);
        }
        catch(ReflectiveOperationException err)
        {
            throw new IllegalStateException("Cannot link the legacy tutorial catalog API", err);
        }
    }

    public static Object history(String method, Object... args)
    {
        // For "ready", a TutorialHistory class or ready method that the owner does not provide
        // counts as ready, and true is returned without forwarding.
        if(method.equals("ready"))
        {
            try
            {
                Class.forName(TutorialRuntime.type(TutorialRuntime.owner().id(),
                        "client.TutorialHistory")).getMethod("ready");
            }
            catch(ReflectiveOperationException ignored)
            {
                return true;
            }
        }
        return TutorialRuntimeBridge.call("client.TutorialHistory", method, args);
    }
}
