/*
 * Connects data-driven guided tutorials to client screens. A screen is resolved to a TutorialHost
 * (the screen itself, a registered adapter, a runtime host or a generic fallback). The loaded
 * definitions that match that host are ranked, and a chosen tutorial runs inside a
 * TutorialSandboxScreen around the open GUI. Starts come from the replay key, from a check after
 * each client tick for unseen first-open guides, and from explicit launches by catalogs or
 * follow-ups. A HistoryListener records completed or skipped revisions, which decide what counts
 * as pending next time, and when this runtime is not the active one the public entry points
 * forward to TutorialRuntimeBridge.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.solraro.gadgetsandgizmos.lib.config.ConfigOptions;
import com.solraro.gadgetsandgizmos.lib.tutorial.GuidedTutorial;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialData;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialRuntime;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialRuntimeBridge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/** Client wiring for guided tutorials: host adapters, starts, replay, and first-open history. */
public final class GuidedTutorials {
    /**
     * Adapters in registration order; registeredHost asks them in this order and the first
     * non-null host wins.
     */
    private static final Map<ResourceLocation, Function<Screen, TutorialHost>> ADAPTERS = new LinkedHashMap<>();
    // 297 is GLFW_KEY_F8.
    private static final KeyMapping REPLAY =
            new KeyMapping("key.gadgetsngizmos.tutorial", 297, "key.categories.misc");

    private GuidedTutorials() {}

    /** Adds an adapter for custom screen ownership. Duplicate ids are rejected. */
    public static void register(ResourceLocation id, Function<Screen, TutorialHost> adapter) {
        // putIfAbsent keeps the first adapter, so a duplicate id throws without replacing it.
        if (ADAPTERS.putIfAbsent(id, adapter) != null) {
            throw new IllegalArgumentException("Duplicate tutorial adapter: " + id);
        }
        // When another runtime is active, the adapter is also handed to it so that runtime still
        // sees this screen ownership.
        if (!TutorialRuntime.active()) {
            TutorialRuntimeBridge.forwardAdapter(id, adapter, "gadgetsngizmos");
        }
    }

    public static void bootstrap(IEventBus bus) {
        TutorialClientRuntime.link();
        // With an inactive runtime, no key, reset handler or event listener is registered here, so
        // only the active runtime starts tutorials.
        if (!TutorialRuntime.active()) {
            return;
        }
        bus.addListener((RegisterKeyMappingsEvent evt) -> evt.register(REPLAY));
        // A null id means every tutorial was reset; otherwise only that one is forgotten. Either
        // way the toast tells the player the guides will prompt again.
        TutorialData.onClientReset(id -> {
            if (id == null) {
                TutorialHistory.forgetAll();
            } else {
                TutorialHistory.forget(id);
            }
            var mc = Minecraft.getInstance();
            SystemToast.add(
                    mc.getToasts(),
                    new SystemToast.SystemToastId(3000),
                    Component.literal("Guided tutorials reset"),
                    Component.literal(id == null ? "First-open tutorials will start again." : id + " will start again."));
        });

        // HIGHEST priority lets the replay key be claimed before the screen handles it.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ScreenEvent.KeyPressed.Pre evt) -> {
            // Ctrl+Shift key presses on tutorial menus are left to the menu itself.
            if (TutorialPopups.isMenu(evt.getScreen()) && Screen.hasControlDown() && Screen.hasShiftDown()) {
                return;
            }
            // A running sandbox handles its own keys, so replay never stacks a second sandbox.
            if (evt.getScreen() instanceof TutorialSandboxScreen) {
                return;
            }

            // The event is cancelled only when a tutorial actually started, so the key still
            // reaches the screen when nothing matched.
            if (REPLAY.matches(evt.getKeyCode(), evt.getScanCode()) && replay(evt.getScreen())) {
                evt.setCanceled(true);
            }
        });
        // autoStart runs after each client tick, once the current screen has been set.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ClientTickEvent.Post evt) -> autoStart());
        // Client tutorial data is cleared on logout so definitions from one server do not carry
        // over to the next.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut evt) -> TutorialData.clearClient());
    }

    /** Returns only an explicit host: the screen itself, a registered adapter, or a runtime-provided host. */
    @Nullable
    public static TutorialHost registeredHost(Screen screen) {
        // Order matters: a screen that implements TutorialHost wins over adapters, and adapters
        // win over the runtime's foreign host. Returns null when nothing claims the screen.
        if (screen instanceof TutorialHost host) return host;
        for (var adapter : ADAPTERS.values()) {
            var host = adapter.apply(screen);
            if (host != null) return host;
        }
        return TutorialClientRuntime.foreignHost(screen);
    }

    public static TutorialHost host(Screen screen) {
        var host = registeredHost(screen);
        if (host != null) return host;

        // Container screens get a host whose block id is the block under the crosshair and whose
        // sandbox is a TutorialMenus copy of the container.
        if (screen instanceof AbstractContainerScreen<?> container) {
            return new TutorialHost() {
                @Override
                public ResourceLocation tutorialScreenId() {
                    return genericScreenId(screen);
                }

                @Nullable
                @Override
                public ResourceLocation tutorialBlockId() {
                    // Read on each call, so the value reflects the crosshair at that moment, not
                    // when the host was made.
                    return containerBlockId();
                }

                @Override
                public Screen createTutorialSandbox(JsonObject settings) {
                    return TutorialMenus.copy(container);
                }
            };
        }
        // Any other screen gets a lambda host that supplies only the screen id; the other
        // TutorialHost members keep their defaults.
        return () -> genericScreenId(screen);
    }

    @Nullable
    private static ResourceLocation containerBlockId() {
        var mc = Minecraft.getInstance();
        // Yields null when no world is loaded or the crosshair is not on a block, for example when
        // aiming at air or an entity.
        if (mc.level != null
                && mc.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK) {
            return BuiltInRegistries.BLOCK.getKey(
                    mc.level.getBlockState(hit.getBlockPos()).getBlock());
        }
        return null;
    }

    /** Stable id for an unowned GUI; host owners should register an explicit adapter usually. */
    public static ResourceLocation genericScreenId(Screen screen) {
        // Built from the class name: a.b.Outer$Inner becomes
        // gadgetsngizmos:screen/a/b/outer/inner, lower-cased with Locale.ROOT so the result is the
        // same under every locale.
        return ResourceLocation.fromNamespaceAndPath(
                "gadgetsngizmos", "screen/" + screen.getClass().getName().replace('.', '/')
                        .replace('$', '/').toLowerCase(Locale.ROOT));
    }

    /** Matching data-driven definitions ordered by priority, then id for stable replay. */
    public static Map<ResourceLocation, GuidedTutorial> tutorials(TutorialHost host) {
        var screenId = host.tutorialScreenId();
        var blockId = host.tutorialBlockId();
        var found = new LinkedHashMap<ResourceLocation, GuidedTutorial>();
        // A definition matches when its screen equals the host's and it names either no block or
        // the host's block. Priority is negated so higher priority sorts first: priorities 5, 1
        // and 5 give the two 5s first, ordered by id, then the 1. The LinkedHashMap keeps that
        // order for callers.
        TutorialData.clientTutorials().entrySet().stream()
                .filter(entry -> entry.getValue().screen().equals(screenId)
                        && (entry.getValue().block() == null
                        || entry.getValue().block().equals(blockId)))
                .sorted(Comparator.<Map.Entry<ResourceLocation, GuidedTutorial>>comparingInt(
                        entry -> -entry.getValue().priority())
                        .thenComparing(Map.Entry::getKey))
                .forEach(entry -> found.put(entry.getKey(), entry.getValue()));
        return found;
    }

    public static boolean entryPoint(ResourceLocation id, GuidedTutorial tutorial) {
        // An explicit entry flag overrides the follow-up check below.
        if (tutorial.entry() != null) {
            return tutorial.entry();
        }
        // 有 next 指向的是流程内部步骤；它们应该跟随前驱而不是作为首次入口抢先弹出。
        return TutorialData.clientTutorials().values().stream()
                .noneMatch(other -> other != tutorial
                        && other.next().stream().anyMatch(next -> next.id().equals(id)));
    }

    /** A step shows only when all of its config conditions match. */
    public static boolean shows(GuidedTutorial.Step step) {
        // A step with no conditions always shows, since allMatch on an empty list is true.
        return step.when().stream().allMatch(cond -> ConfigOptions.matches(
                cond.mod(), cond.type(), cond.path(), cond.value()));
    }

    /** A tutorial is available when at least one of its steps shows. */
    public static boolean available(GuidedTutorial tutorial) {
        // A tutorial with no steps is never available.
        return tutorial.steps().stream().anyMatch(GuidedTutorials::shows);
    }

    /** The next unseen matching first-open entry point, sorted by author priority then id. */
    @Nullable
    public static Map.Entry<ResourceLocation, GuidedTutorial> pending(TutorialHost host) {
        // Walks tutorials(host) in rank order. It returns the first one that opens on first visit,
        // is an entry point, has a visible step and whose current revision is not yet in history,
        // or null if none does.
        for (var entry : tutorials(host).entrySet()) {
            if (entry.getValue().firstOpen()
                    && entryPoint(entry.getKey(), entry.getValue())
                    && available(entry.getValue())
                    && !TutorialHistory.seen(entry.getKey(), entry.getValue().revision())) {
                return entry;
            }
        }
        return null;
    }

    public static boolean presents(
            @Nullable TutorialHost host, GuidedTutorial tutorial) {
        // A null host never presents. The tutorial's screen need only be one of the host's screen
        // ids, and a tutorial with no block fits any block.
        return host != null
                && host.tutorialScreenIds().contains(tutorial.screen())
                && (tutorial.block() == null
                || tutorial.block().equals(host.tutorialBlockId()));
    }

    /** Same launchability predicate used by launching, catalogs, and follow-up prompts. */
    public static boolean launchable(
            @Nullable Screen origin, GuidedTutorial tutorial) {
        // Notice screens and busy popups block all launches, and this is checked before any bridge
        // forwarding.
        if (origin instanceof TutorialNoticeScreen || TutorialPopups.busy()) {
            return false;
        }
        if (!TutorialRuntime.active()) {
            return (boolean) TutorialRuntimeBridge.call(
                    "client.GuidedTutorials", "launchable", origin, tutorial);
        }

        // Besides having a visible step, the tutorial must either fit the origin's host or have a
        // registered launcher that can build its screen elsewhere.
        return origin != null
                && !(origin instanceof TutorialSandboxScreen)
                && available(tutorial)
                && (presents(host(origin), tutorial)
                || TutorialLaunchers.find(tutorial) != null);
    }

    @SuppressWarnings("unchecked")
    public static List<TutorialCatalog.Entry> catalog(@Nullable Screen origin) {
        if (!TutorialRuntime.active()) {
            return (List<TutorialCatalog.Entry>) TutorialRuntimeBridge.local(TutorialRuntimeBridge.call(
                    "client.GuidedTutorials", "catalog", origin));
        }
        var res = new ArrayList<TutorialCatalog.Entry>();
        // Catalog order is the screen id as text, then higher priority first, then title.
        // Unavailable tutorials are dropped after sorting.
        TutorialData.clientTutorials().entrySet().stream()
                .sorted(Comparator.<Map.Entry<ResourceLocation, GuidedTutorial>, String>comparing(
                        entry -> entry.getValue().screen().toString())
                        .thenComparingInt(entry -> -entry.getValue().priority())
                        .thenComparing(entry -> entry.getValue().title()))
                .filter(entry -> available(entry.getValue()))
                .forEach(entry -> {
                    var data = entry.getValue();
                    var state = TutorialHistory.state(entry.getKey());
                    // An unseen revision overrides the stored state: with no recorded state it
                    // reads "new", otherwise "updated".
                    if (!TutorialHistory.seen(entry.getKey(), data.revision())) {
                        state = state.isEmpty() ? "new" : "updated";
                    }
                    // Counts only the steps whose config conditions currently match.
                    var shown = (int) data.steps().stream().filter(GuidedTutorials::shows).count();
                    res.add(new TutorialCatalog.Entry(
                            entry.getKey(), data.title(), data.screen(), data.block(),
                            shown, state, launchable(origin, data),
                            data.next().stream().map(GuidedTutorial.Next::id).toList(),
                            entryPoint(entry.getKey(), data)));
                });
        // Returned as an immutable copy.
        return List.copyOf(res);
    }

    /** Valid explicit follow-ups in the author's declaration order. */
    public static List<Map.Entry<GuidedTutorial.Next, GuidedTutorial>> followUps(
            @Nullable Screen origin, GuidedTutorial tutorial) {
        var res = new ArrayList<Map.Entry<GuidedTutorial.Next, GuidedTutorial>>();
        // Unknown ids and follow-ups that cannot launch from origin are dropped; the rest keep the
        // order of the next list.
        for (var next : tutorial.next()) {
            var data = TutorialData.clientTutorials().get(next.id());
            if (data != null && launchable(origin, data)) {
                res.add(Map.entry(next, data));
            }
        }
        return res;
    }

    /** Opens a complete guide by id without requiring the player to be near its host block. */
    public static boolean launch(@Nullable Screen origin, ResourceLocation id) {
        if (origin instanceof TutorialNoticeScreen || TutorialPopups.busy()) {
            return false;
        }
        if (!TutorialRuntime.active()) {
            return (boolean) TutorialRuntimeBridge.call(
                    "client.GuidedTutorials", "launch", origin, id);
        }
        var data = TutorialData.clientTutorials().get(id);
        // The origin must still be the open screen, so a launch queued for a screen the player has
        // since left does nothing.
        if (data == null
                || !launchable(origin, data)
                || Minecraft.getInstance().screen != origin) {
            return false;
        }

        var settings = data.sandbox();
        // The sandbox settings record the tutorial's screen id when they do not already name one.
        if (!settings.has("tutorial_screen")) {
            settings.addProperty("tutorial_screen", data.screen().toString());
        }
        var player = new TutorialPlayer(id, data, new HistoryListener());

        TutorialHost host = host(origin);
        // When the origin's host fits, the sandbox wraps the origin itself and no launcher is
        // needed.
        if (presents(host, data)) {
            return new TutorialSandboxScreen(origin, host, settings, player).open();
        }

        // launchable accepted this tutorial even though presents failed, which requires find to
        // have returned a launcher. The synthetic host builds the target screen from that
        // launcher, so the guide opens away from its host block.
        var launcher = TutorialLaunchers.find(data);
        host = new TutorialHost() {
            @Override
            public ResourceLocation tutorialScreenId() {
                return data.screen();
            }

            @Nullable
            @Override
            public ResourceLocation tutorialBlockId() {
                return data.block();
            }

            @Override
            public Screen createTutorialSandbox(JsonObject sandboxSettings) {
                return launcher.create(data, sandboxSettings);
            }
        };
        return new TutorialSandboxScreen(origin, host, settings, player).open();
    }

    /** Explicitly starts one guide and records its completed or skipped revision. */
    public static boolean start(Screen original, ResourceLocation id) {
        if (original instanceof TutorialNoticeScreen || TutorialPopups.busy()) {
            return false;
        }
        if (!TutorialRuntime.active()) {
            return (boolean) TutorialRuntimeBridge.call(
                    "client.GuidedTutorials", "start", original, id);
        }
        var data = TutorialData.clientTutorials().get(id);
        // Progress goes to a HistoryListener, so finishing or skipping records the tutorial's
        // revision.
        return data != null
                && start(original, id, data, new HistoryListener());
    }

    /** Starts a guide in a sandbox around {@code original}, reporting to the given listener. */
    public static boolean start(
            Screen original, ResourceLocation id, GuidedTutorial tutorial,
            TutorialPlayer.Listener listener) {
        // Unlike the id overload, this one does not consult the runtime bridge, and it returns
        // false when no step shows.
        if (original == null || original instanceof TutorialSandboxScreen
                || !available(tutorial)) {
            return false;
        }
        var screen = sandbox(original, tutorial.sandbox(),
                new TutorialPlayer(id, tutorial, listener));
        return screen != null;
    }

    /**
     * Opens a dismissible copy around {@code original} with the given presentation layer.
     */
    @Nullable
    public static TutorialSandboxScreen sandbox(
            @Nullable Screen original, JsonObject settings, TutorialLayer layer) {
        // Refuses when the original is not the screen currently open, or when another sandbox, a
        // notice or a popup is already in the way.
        if (original == null
                || original instanceof TutorialSandboxScreen
                || original instanceof TutorialNoticeScreen
                || TutorialPopups.busy()
                || Minecraft.getInstance().screen != original) {
            return null;
        }
        var screen = new TutorialSandboxScreen(
                original, host(original), settings, layer);
        // Returns null when open() refuses, so callers can treat null as nothing started.
        return screen.open() ? screen : null;
    }

    /** Starts the pending tutorial, else the first available entry point, else the first available definition for the host. */
    public static boolean replay(@Nullable Screen screen) {
        if (!TutorialRuntime.active()) {
            return (boolean) TutorialRuntimeBridge.call("client.GuidedTutorials", "replay", screen);
        }
        if (screen == null
                || screen instanceof TutorialSandboxScreen) {
            return false;
        }

        // The unseen first-open guide comes first, so the key starts the prompt the player would
        // otherwise get automatically.
        var host = host(screen);
        var pending = pending(host);
        if (pending != null) {
            return start(screen, pending.getKey());
        }

        var all = tutorials(host).entrySet().stream().filter(e -> available(e.getValue())).toList();
        if (all.isEmpty()) {
            return false;
        }

        // Among available matches in rank order, the first entry point wins, otherwise the
        // top-ranked one. With A (priority 2, a follow-up) and B (priority 1, an entry point), B
        // starts.
        var first = all.stream()
                .filter(e -> entryPoint(e.getKey(), e.getValue()))
                .findFirst()
                .orElse(all.getFirst());
        return start(screen, first.getKey());
    }

    /** Defers one pending prompt until Minecraft has accepted the target screen and is idle. */
    private static void autoStart() {
        var mc = Minecraft.getInstance();
        var screen = mc.screen;
        // Each tick returns early in any of these cases: no screen is open, a tutorial screen or
        // popup is up, there is no player, an overlay is shown, history is not ready, no tutorials
        // are loaded, or auto-start is off.
        if (screen == null
                || screen instanceof TutorialSandboxScreen
                || screen instanceof TutorialNoticeScreen
                || TutorialPopups.busy()
                || mc.player == null
                || mc.getOverlay() != null
                || !TutorialHistory.ready()
                || TutorialData.clientTutorials().isEmpty()
                || !TutorialHistory.autoStart()) return;

        try {
            var pending = pending(host(screen));
            // If a pending guide cannot start, its revision is marked skipped so the same prompt
            // is not retried every tick.
            if (pending != null && !start(screen, pending.getKey())) {
                TutorialHistory.skip(pending.getKey(), pending.getValue().revision());
            }
        } catch (RuntimeException err) {
            LogUtils.getLogger().error("Could not start guided tutorial", err);
        }
    }

    /**
     * Passes TutorialPlayer callbacks on to TutorialHistory, which is what pending() and the
     * catalog state read.
     */
    private static final class HistoryListener implements TutorialPlayer.Listener {
        @Override
        public void finished(TutorialPlayer player, boolean completed) {
            if (completed) {
                TutorialHistory.complete(player.id(), player.tutorial().revision());
            } else {
                TutorialHistory.skip(player.id(), player.tutorial().revision());
            }

            var screen = Minecraft.getInstance().screen;
            // Only the sandbox running this player is closed; a different sandbox opened in the
            // meantime stays.
            if (screen instanceof TutorialSandboxScreen sandbox
                    && sandbox.layer() == player) {
                sandbox.close();
            }
        }

        @Override
        public void interrupted(TutorialPlayer player, boolean failed) {
            // A non-failed interruption records nothing, so the guide stays pending and may prompt
            // again.
            if (failed) {
                TutorialHistory.skip(player.id(), player.tutorial().revision());
            }
        }

        @Override
        public void continueWith(TutorialPlayer player, ResourceLocation next) {
            var mc = Minecraft.getInstance();
            // The origin is read before finished() closes the sandbox, because afterwards the
            // sandbox is no longer the current screen.
            var origin = mc.screen instanceof TutorialSandboxScreen sandbox
                    && sandbox.layer() == player
                    ? sandbox.original()
                    : null;
            finished(player, true);
            // Open after the sandbox closes so the replacement copies the original GUI.
            if (origin != null) {
                mc.tell(() -> {
                    // Skipped if the player moved to another screen before the queued task ran.
                    if (mc.screen == origin) {
                        launch(origin, next);
                    }
                });
            }
        }
    }
}
