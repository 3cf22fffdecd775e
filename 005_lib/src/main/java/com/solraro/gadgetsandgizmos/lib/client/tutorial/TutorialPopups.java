/*
 * Keeps a prioritised queue of popup screens and presents them on menu screens once nothing blocks
 * them. Each public method first asks coordinator() for a peer class and, if it gets one, forwards
 * the same call by reflection. Otherwise it works on the local QUEUE, MENUS and GUARDS. The first
 * local enqueue installs a client tick listener. On each tick the listener passes QUEUE.next the
 * current screen, whether that screen counts as a menu and whether anything guards it, then sets
 * the returned screen.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.mojang.logging.LogUtils;
import com.solraro.gadgetsandgizmos.lib.tutorial.PopupSequence;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialRuntime;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Queue of popup screens presented on menu screens, delegating to a shared coordinator when one is present. */
public final class TutorialPopups {
    private static final PopupSequence<Screen> QUEUE = new PopupSequence<>(10);
    /**
     * One menu predicate per owner, held in a sorted concurrent map.
     */
    private static final Map<ResourceLocation, Predicate<Screen>> MENUS = new ConcurrentSkipListMap<>();
    /**
     * If any registered guard returns true, no popup is presented.
     */
    private static final Map<ResourceLocation, BooleanSupplier> GUARDS = new ConcurrentSkipListMap<>();
    private static boolean installed;

    private TutorialPopups() {}

    /**
     * Entries are keyed as "owner@slug", e.g. owner "mod:x" and slug "intro" give "mod:x@intro". A
     * null owner or slug throws NullPointerException, and the boolean result comes from
     * PopupSequence.
     */
    public static boolean enqueue(ResourceLocation owner, String slug, int priority, Function<Screen, Screen> create) {
        Class<?> peer = coordinator();
        if (peer != null) return (boolean) call(peer, "enqueue",
                new Class<?>[]{ResourceLocation.class, String.class, int.class, Function.class}, owner, slug, priority, create);
        bootstrap(); return QUEUE.enqueue(Objects.requireNonNull(owner) + "@" + Objects.requireNonNull(slug), priority, create);
    }

    public static void registerMenu(ResourceLocation owner, Predicate<Screen> menu) {
        Class<?> peer = coordinator();
        if (peer != null) { call(peer, "registerMenu", new Class<?>[]{ResourceLocation.class, Predicate.class}, owner, menu); return; }
        // A second registration for the same owner throws, and the first predicate stays in place.
        if (MENUS.putIfAbsent(owner, Objects.requireNonNull(menu)) != null) throw new IllegalArgumentException("Duplicate popup menu: " + owner);
    }

    public static void registerGuard(ResourceLocation owner, BooleanSupplier supplier) {
        Class<?> peer = coordinator();
        if (peer != null) { call(peer, "registerGuard", new Class<?>[]{ResourceLocation.class, BooleanSupplier.class}, owner, supplier); return; }
        if (GUARDS.putIfAbsent(owner, Objects.requireNonNull(supplier)) != null) throw new IllegalArgumentException("Duplicate popup guard: " + owner);
    }

    public static boolean isMenu(Screen screen) {
        Class<?> peer = coordinator();
        if (peer != null) return (boolean) call(peer, "isMenu", new Class<?>[]{Screen.class}, screen);
        // A screen currently shown by the queue never counts as a menu, so popups are not
        // presented on top of popups. TitleScreen matches by exact class, so its subclasses need a
        // registered predicate.
        return screen != null && !QUEUE.active(screen) && (screen.getClass() == TitleScreen.class || MENUS.values().stream().anyMatch(menu -> menu.test(screen)));
    }

    public static boolean busy() {
        Class<?> peer = coordinator();
        if (peer != null) return (boolean) call(peer, "busy", new Class<?>[0]);
        Minecraft client = Minecraft.getInstance();
        // True while the client's current screen is an active popup.
        return client != null && QUEUE.active(client.screen);
    }

    public static boolean complete(Screen screen) {
        Class<?> peer = coordinator();
        if (peer != null) return (boolean) call(peer, "complete", new Class<?>[]{Screen.class}, screen);
        Minecraft client = Minecraft.getInstance();
        // Only the screen currently displayed can be marked complete.
        return client != null && client.screen == screen && QUEUE.complete(screen);
    }

    public static boolean cancel(ResourceLocation owner, String slug) {
        Class<?> peer = coordinator();
        if (peer != null) return (boolean) call(peer, "cancel", new Class<?>[]{ResourceLocation.class, String.class}, owner, slug);
        // Cancelling is refused while any popup is showing.
        return !busy() && QUEUE.cancel(owner + "@" + slug);
    }

    private static synchronized void bootstrap() {
        if (installed) return; installed = true;
        // The installed flag, set under synchronization, ensures the listener is registered only
        // once; it runs at lowest priority after the client tick.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ClientTickEvent.Post event) -> tick());
    }

    private static void tick() {
        Minecraft client = Minecraft.getInstance(); Screen current = client.screen;
        try {
            // Presentation is held back while a loading overlay is up, while a world is loaded, or
            // while any guard returns true.
            boolean guarded = client.getOverlay() != null || client.level != null || GUARDS.values().stream().anyMatch(BooleanSupplier::getAsBoolean);
            Screen presented = QUEUE.next(current, isMenu(current), guarded);
            // The popup is set only if the screen did not change during QUEUE.next and no overlay
            // appeared; failures are logged so that one bad popup factory does not break every
            // tick.
            if (presented != null && client.screen == current && client.getOverlay() == null) client.setScreen(presented);
        } catch (RuntimeException exception) { LogUtils.getLogger().warn("Could not present queued tutorial popup", exception); }
    }

    /**
     * A peer is returned only if its class loads, without initialising it, and exposes the
     * four-argument enqueue; a missing class or method means local handling.
     */
    private static Class<?> coordinator() {
        if ("gadgetsngizmos".equals("gadgetsngizmos") || !TutorialRuntime.present("gadgetsngizmos")) return null;
        try {
            Class<?> peer = Class.forName(TutorialRuntime.type("gadgetsngizmos", "client.TutorialPopups"), false, TutorialPopups.class.getClassLoader());
            peer.getMethod("enqueue", ResourceLocation.class, String.class, int.class, Function.class);
            return peer;
        } catch (ClassNotFoundException | NoSuchMethodException oldRuntime) { return null; }
    }

    /**
     * Runtime exceptions and errors thrown by the peer are rethrown unchanged, and checked ones
     * are wrapped; a reflective lookup or access failure becomes IllegalStateException.
     */
    private static Object call(Class<?> type, String method, Class<?>[] parameters, Object... arguments) {
        try { return type.getMethod(method, parameters).invoke(null, arguments); }
        catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) throw runtime;
            if (exception.getCause() instanceof Error error) throw error;
            throw new IllegalStateException("Popup coordinator failed", exception.getCause());
        } catch (ReflectiveOperationException exception) { throw new IllegalStateException("Cannot share tutorial popup queue", exception); }
    }
}
