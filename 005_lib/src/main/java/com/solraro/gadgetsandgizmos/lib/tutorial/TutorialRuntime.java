/*
 * Chooses whether the library or the standalone guided-tutorials mod provides the shared tutorial
 * runtime, and maps that choice to package and class names. owner reads each installed mod's
 * runtime descriptor through NeoForge's LoadingModList and picks the winner with select. It caches
 * the result in a volatile field using double-checked locking. Before the mod list exists, or when
 * neither mod file is found, it returns the library with its bundled version without caching. The
 * legacy checks report a mod that is installed but has no descriptor.
 */
package com.solraro.gadgetsandgizmos.lib.tutorial;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Properties;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.apache.maven.artifact.versioning.ComparableVersion;

/** Resolves one shared tutorial runtime from the installed mods' runtime descriptors. */
public final class TutorialRuntime {
    public static final String LIBRARY = "gadgetsngizmos";
    public static final String STANDALONE = "guidedtutorials";
    public static final String SELF = LIBRARY;
    /**
     * Written once inside the synchronized block and afterwards read without locking.
     */
    private static volatile Candidate selected;

    private TutorialRuntime() {}

    public record Candidate(String id, String version) {
        public Candidate {
            if (id == null || version == null || id.isBlank() || version.isBlank())
                throw new IllegalArgumentException("A runtime needs an id and version");
        }
    }

    /** Selects the highest runtime version, preferring the library owner only for exact ties. */
    public static Candidate select(Collection<Candidate> candidates) {
        return candidates.stream()
                .max(Comparator.comparing((Candidate entry) -> new ComparableVersion(entry.version()))
                        .thenComparingInt(entry -> entry.id().equals(LIBRARY) ? 1 : 0)
                        .thenComparing(Candidate::id))
                .orElseThrow(() -> new IllegalArgumentException("No tutorial runtime is installed"));
    }

    public static Candidate owner() {
        Candidate previous = selected;
        if (previous != null) return previous;
        LoadingModList loading = LoadingModList.get();
        // Not cached, so a later call made once the mod list exists still performs the real
        // selection.
        if (loading == null) return new Candidate(LIBRARY, localVersion());
        synchronized (TutorialRuntime.class) {
            if (selected == null) {
                ArrayList<Candidate> found = new ArrayList<>();
                for (String id : new String[] {LIBRARY, STANDALONE}) {
                    ModFileInfo file = loading.getModFileById(id);
                    if (file == null) continue;
                    // The standalone mod starts from its own metadata version, while the library
                    // starts from "1.0.0"; either is replaced by a descriptor's runtime_version.
                    String version = id.equals(STANDALONE)
                            ? file.getMods().stream().filter(mod -> mod.getModId().equals(id))
                                    .findFirst().orElseThrow().getVersion().toString()
                            : "1.0.0";
                    // A descriptor that is not a regular file leaves the fallback version in
                    // place.
                    Path descriptor = file.getFile().findResource(descriptor(id));
                    if (Files.isRegularFile(descriptor))
                        try (InputStream input = Files.newInputStream(descriptor)) {
                            Properties properties = new Properties();
                            properties.load(input);
                            version = properties.getProperty("runtime_version", version);
                        } catch (IOException err) {
                            throw new IllegalStateException("Cannot read tutorial runtime version for " + id, err);
                        }
                    found.add(new Candidate(id, version));
                }
                // Not cached, matching the no-loader fallback.
                if (found.isEmpty()) return new Candidate(LIBRARY, localVersion());
                selected = select(found);
                LogUtils.getLogger().info("Selected tutorial runtime {} {} from {}",
                        selected.id(), selected.version(), found);
            }
            return selected;
        }
    }

    public static boolean present(String id) {
        LoadingModList loading = LoadingModList.get();
        return loading != null && loading.getModFileById(id) != null;
    }

    public static boolean active() { return owner().id().equals(LIBRARY); }

    public static boolean active(String id) { return owner().id().equals(id); }

    public static String descriptor(String id) {
        return "META-INF/guided-tutorial/" + id + ".properties";
    }

    public static boolean legacyStandalone() {
        LoadingModList loading = LoadingModList.get();
        ModFileInfo file = loading == null ? null : loading.getModFileById(STANDALONE);
        // True when the standalone mod is installed but ships no runtime descriptor.
        return file != null && !Files.isRegularFile(file.getFile().findResource(descriptor(STANDALONE)));
    }

    public static boolean legacyLibrary() {
        LoadingModList loading = LoadingModList.get();
        ModFileInfo file = loading == null ? null : loading.getModFileById(LIBRARY);
        return file != null && !Files.isRegularFile(file.getFile().findResource(descriptor(LIBRARY)));
    }

    public static String root(String id) {
        // The library root is com.solraro.gadgetsandgizmos.lib; any other id maps to
        // com.solraro.guidedtutorials.
        return id.equals(LIBRARY)
                ? String.join(".", "com", "solraro", "gadgetsandgizmos", "lib")
                : "com.solraro.guidedtutorials";
    }

    public static String type(String id, String suffix) {
        // Only library "client." suffixes gain a tutorial segment: "client.Foo" gives
        // ...lib.client.tutorial.Foo for the library but com.solraro.guidedtutorials.client.Foo for
        // the standalone mod.
        return root(id) + (id.equals(LIBRARY) && suffix.startsWith("client.")
                ? ".client.tutorial." + suffix.substring("client.".length())
                : "." + suffix);
    }

    private static String localVersion() {
        // Reads the library descriptor from this class's own classpath, using 1.1.0 when the file
        // or its key is absent.
        try (InputStream input = TutorialRuntime.class.getResourceAsStream("/" + descriptor(LIBRARY))) {
            if (input == null) return "1.1.0";
            Properties properties = new Properties();
            properties.load(input);
            return properties.getProperty("runtime_version", "1.1.0");
        } catch (IOException err) {
            throw new IllegalStateException("Cannot read the local tutorial runtime version", err);
        }
    }
}
