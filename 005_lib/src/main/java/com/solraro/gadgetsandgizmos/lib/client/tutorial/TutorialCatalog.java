/*
 * Gives catalog screens one entry point for listing and starting guided tutorials, routed through
 * a swappable Provider that defaults to GuidedTutorials. The volatile provider field is the only
 * shared state, and entries() and start() read it on each call, so a swap applies to later calls
 * across threads.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialRuntime;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-side catalog of guided tutorials, backed by a replaceable provider.
 */
public final class TutorialCatalog {
    public record Entry(ResourceLocation id, String title, ResourceLocation screen,
                        @org.jetbrains.annotations.Nullable ResourceLocation block, int steps, String state,
                        boolean launchable, List<ResourceLocation> next, boolean entryPoint) {
        /**
         * The next list is copied, so later changes to the caller's list do not reach the entry.
         */
        public Entry { next = List.copyOf(next); }
    }

    /** Namespace filter for catalog entries; a null set includes every namespace. */
    public record Scope(@org.jetbrains.annotations.Nullable Set<String> namespaces) {
        public static final Scope ALL = new Scope(null);
        /**
         * Namespaces are copied; null stays null, which means every namespace.
         */
        public Scope { namespaces = namespaces == null ? null : Set.copyOf(namespaces); }

        public static Scope of(String... namespaces) { return new Scope(Set.of(namespaces)); }
        public boolean includes(ResourceLocation id) { return namespaces == null || namespaces.contains(id.getNamespace()); }
    }

    public interface Provider {
        List<Entry> entries(@org.jetbrains.annotations.Nullable Screen origin);

        boolean start(Screen origin, ResourceLocation id);
    }

    private static final Provider OWN = new Provider() {
        @Override
        public List<Entry> entries(@org.jetbrains.annotations.Nullable Screen origin) {
            return GuidedTutorials.catalog(origin);
        }

        @Override
        public boolean start(Screen origin, ResourceLocation id) {
            return GuidedTutorials.launch(origin, id);
        }
    };
    private static volatile Provider provider = OWN;

    private TutorialCatalog() {}

    public static List<Entry> entries(@org.jetbrains.annotations.Nullable Screen origin) {
        return provider.entries(origin);
    }

    /**
     * Entries whose id namespace is included in {@code scope}.
     */
    public static List<Entry> entries(@org.jetbrains.annotations.Nullable Screen origin, Scope scope) {
        // Filters after the provider builds its full list; Scope.ALL keeps every entry.
        return provider.entries(origin).stream().filter(entry -> scope.includes(entry.id())).toList();
    }

    public static boolean start(Screen origin, ResourceLocation id) {
        return provider.start(origin, id);
    }

    public static void setProvider(Provider next) {
        // A provider from the guidedtutorials runtime package is ignored while that runtime is
        // inactive, leaving the current provider in place. A null argument skips this check and
        // fails in requireNonNull.
        if (next != null
                && next.getClass().getName().startsWith(TutorialRuntime.root("guidedtutorials"))
                && !TutorialRuntime.active("guidedtutorials")) {
            return;
        }
        provider = Objects.requireNonNull(next);
    }
}
