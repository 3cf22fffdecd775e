// Stand-in for Minecraft: the active language's translation table, written from this project's calls; not the real API.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public abstract class Language {
    private static volatile Language instance = of(Map.of());

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /** A language over a fixed table (the stand-in's way to load one). */
    public static Language of(Map<String, String> table) {
        Map<String, String> copy = new HashMap<>(table);
        return new Language() {
            @Override
            public String getOrDefault(String key, String defaultValue) {
                return copy.getOrDefault(key, defaultValue);
            }

            @Override
            public boolean has(String key) {
                return copy.containsKey(key);
            }
        };
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String defaultValue);

    public abstract boolean has(String key);

    /** The text in display order (the stand-in's languages all read left to right). */
    public net.minecraft.util.FormattedCharSequence getVisualOrder(net.minecraft.network.chat.FormattedText text) {
        return net.minecraft.util.FormattedCharSequence.forward(text.getString(),
            text instanceof net.minecraft.network.chat.Component component ? component.getStyle() : net.minecraft.network.chat.Style.EMPTY);
    }
}
