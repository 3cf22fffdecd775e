// Stand-in for NeoForge FML: the list of loaded mods, written from this project's calls; not the real API.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Adds a mod as the host loads it. */
    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /**
     * The file of a loaded mod; the stand-in's mods are all on the class path, so the file reads
     * resources from the class path (a resource that is not there gets a path that does not exist).
     */
    public net.neoforged.neoforgespi.language.IModFileInfo getModFileById(String modId) {
        if (!isLoaded(modId)) {
            return null;
        }
        net.neoforged.neoforgespi.locating.IModFile file = parts -> {
            String name = String.join("/", parts);
            java.net.URL url = ModList.class.getClassLoader().getResource(name);
            try {
                if (url != null && "file".equals(url.getProtocol())) {
                    return java.nio.file.Path.of(url.toURI());
                }
            } catch (java.net.URISyntaxException ignored) {
                // falls through to the missing path
            }
            return java.nio.file.Path.of(System.getProperty("java.io.tmpdir"), "missing-mod-resource", name);
        };
        return () -> file;
    }

    public List<ModContainer> getMods() {
        return List.copyOf(mods.values());
    }

    /** Drops a mod from the list (the stand-in's way to end a test that loaded one). */
    public void remove(String modId) {
        mods.remove(modId);
    }
}
