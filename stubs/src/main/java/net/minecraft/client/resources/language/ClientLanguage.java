// Stand-in for Minecraft client: the loaded translation table, written from this project's calls; not the real API.
package net.minecraft.client.resources.language;

public class ClientLanguage extends net.minecraft.locale.Language {
    private final java.util.Map<String, String> storage;
    private final boolean defaultRightToLeft;

    public ClientLanguage(java.util.Map<String, String> storage, boolean defaultRightToLeft) {
        this.storage = storage;
        this.defaultRightToLeft = defaultRightToLeft;
    }

    @Override
    public String getOrDefault(String key, String fallback) {
        return storage.getOrDefault(key, fallback);
    }

    @Override
    public boolean has(String key) {
        return storage.containsKey(key);
    }
}
