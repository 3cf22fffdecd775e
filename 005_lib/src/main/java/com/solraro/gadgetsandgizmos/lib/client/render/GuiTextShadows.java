/*
 * Decides whether a screen falls under the managed text shadow policy. It does if the instance was
 * passed to manage, or if any class in its superclass chain is in the library package or a
 * registered package. isActive also counts any drawing done inside withPolicy on the current
 * thread. shouldShadow returns true for bright text colours.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

/**
 * Decides which screens use the managed GUI text shadow policy.
 */
public final class GuiTextShadows {
    private static final Map<ResourceLocation, String> PACKAGES = new LinkedHashMap<>();
    /**
     * Per-class results, cleared in registerScreens so that classes judged before a package was
     * added are checked again.
     */
    private static final Map<Class<?>, Boolean> SCREENS = new HashMap<>();
    /**
     * Held weakly, so marking an instance does not keep a closed screen reachable.
     */
    private static final Set<Screen> INSTANCES = Collections.newSetFromMap(new WeakHashMap<>());
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private GuiTextShadows() {}

    /**
     * Registers every class in a screen package and its subpackages. Each owner may register only once.
     */
    public static synchronized void registerScreens(ResourceLocation owner, String packageName) {
        Objects.requireNonNull(owner, "owner");
        if (packageName == null || packageName.isBlank())
            throw new IllegalArgumentException("A screen package is required");
        // The trailing dot matches the package and its subpackages but not a sibling such as a.bc
        // for a.b.
        if (PACKAGES.putIfAbsent(owner, packageName + ".") != null)
            throw new IllegalStateException("GUI text rules are already registered for " + owner);
        SCREENS.clear();
    }

    public static synchronized boolean isManagedScreen(Screen screen) {
        if (screen == null) return false;
        if (INSTANCES.contains(screen)) return true;
        return SCREENS.computeIfAbsent(screen.getClass(), type -> {
            for (Class<?> cls = type; cls != null; cls = cls.getSuperclass()) {
                String name = cls.getName();
                if (name.startsWith("com.solraro.gadgetsandgizmos.lib.")) return true;
                for (String prefix : PACKAGES.values())
                    if (name.startsWith(prefix)) return true;
            }
            return false;
        });
    }

    /** Marks a single screen instance as managed. */
    public static synchronized <T extends Screen> T manage(T screen) {
        INSTANCES.add(Objects.requireNonNull(screen));
        return screen;
    }

    /** Applies the text policy to everything drawn inside the given callback on this thread. */
    public static void withPolicy(Runnable draw) {
        int prev = DEPTH.get();
        DEPTH.set(prev + 1);
        try { draw.run(); } finally {
            // A depth counter, so nested calls stay active until the outermost one returns.
            if (prev == 0) DEPTH.remove(); else DEPTH.set(prev);
        }
    }

    public static boolean isActive(Screen screen) {
        return DEPTH.get() > 0 || isManagedScreen(screen);
    }

    /** Weighted luminance of the RGB channels, scaled by 10000. */
    public static boolean shouldShadow(int color) {
        // Alpha is ignored. The weights total 10000, so white scores 2550000 and returns true,
        // while black scores 0.
        return (color >> 16 & 0xFF) * 2126 + (color >> 8 & 0xFF) * 7152 + (color & 0xFF) * 722 >= 1440000;
    }
}
