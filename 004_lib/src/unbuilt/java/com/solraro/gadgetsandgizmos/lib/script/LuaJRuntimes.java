/*
 * Chooses one LuaJ runtime for the process and builds script sessions from it. select scans the
 * given class loaders for LuaJ's Globals class, turns each distinct classpath root into a Source
 * whose version comes from Maven metadata, the manifest or a jar name, and tries the sources
 * newest first. Any known version below the bundled one is skipped. A Runtime defines LuaJ and the
 * engine class in a child-first Loader, and a failure to link or verify moves on to the next
 * source. If none works, the jar stored as a resource is used; the choice is made once, on first
 * use of current or create.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Loads LuaJ in a private class loader, preferring a recent enough installed provider over the bundled copy.
public final class LuaJRuntimes {
    private static final Logger LOGGER = LoggerFactory.getLogger(LuaJRuntimes.class);
    private static final String ENGINE = "com.solraro.gadgetsandgizmos.lib.script.LuaJEngine";
    private static final String GLOBALS = "org/luaj/vm2/Globals.class";
    private static final String BUNDLED_VERSION = "3.0.1";
    /**
     * Resolved relative to this class's package.
     */
    private static final String BUNDLED = "runtime/luaj-runtime.jar.bin";
    /**
     * Takes the first dotted run of digits, so "3.0.1-beta" compares as 3.0.1, while a string
     * without a dot, such as "unknown", has no parts.
     */
    private static final Pattern VERSION = Pattern.compile("[0-9]+(?:\\.[0-9]+)+");
    /**
     * Captures the version from a core or jse jar name, e.g. "3.0.2" from luaj-jse-3.0.2.jar.
     */
    private static final Pattern LUA_JAR = Pattern.compile("luaj-(?:core|jse)-([0-9][a-zA-Z0-9.+_-]*)\\.jar");

    private LuaJRuntimes() {
    }

    public static RuntimeInfo current() {
        return Selected.RUNTIME.info;
    }

    /// Creates one sandboxed LuaJ session in the selected sandbox.
    public static ScriptSession create(UUID graph, ScriptHost host) {
        return Selected.RUNTIME.create(graph, host);
    }

    public record RuntimeInfo(String version, String source, boolean bundled) {
    }

    /**
     * Holder class: the JVM runs select once, on first access, under class-initialization locking.
     * If select throws, that access fails with ExceptionInInitializerError and later ones with
     * NoClassDefFoundError.
     */
    private static final class Selected {
        private static final Runtime RUNTIME = LuaJRuntimes.select(LuaJRuntimes.class.getClassLoader(),
                Thread.currentThread().getContextClassLoader());
    }

    static Runtime select(ClassLoader... loaders) {
        // Keyed by root URL with putIfAbsent, so a root seen through several loaders is kept once,
        // in discovery order.
        Map<String, Source> installed = new LinkedHashMap<>();
        for (ClassLoader loader : loaders) {
            if (loader == null) continue;
            try {
                for (URL resource : resources(loader, GLOBALS)) {
                    // Every non-null loader is passed on so the Source can later look elsewhere
                    // for classes its own root lacks.
                    Source source = Source.installed(resource, GLOBALS, Arrays.stream(loaders).filter(Objects::nonNull).toList());
                    installed.putIfAbsent(source.info.source(), source);
                }
            } catch (IOException | SecurityException exception) {
                LOGGER.debug("Cannot inspect a LuaJ provider", exception);
            }
        }
        ArrayList<Source> sources = new ArrayList<>(installed.values());
        // Newest first; the sort is stable, so equal versions keep discovery order, and "unknown"
        // has no parts, so it sorts below every real version.
        sources.sort((a, b) -> compare(b.info.version(), a.info.version()));
        for (Source source : sources) {
            // "3.0" compares as 3.0.0, below 3.0.1, and is skipped; unknown versions are still
            // tried, last.
            if (!source.info.version().equals("unknown") && compare(source.info.version(), BUNDLED_VERSION) < 0) continue;
            try {
                Runtime runtime = new Runtime(source);
                LOGGER.info("Using installed LuaJ {} from {} in a private sandbox loader",
                        source.info.version(), source.info.source());
                return runtime;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
                LOGGER.warn("LuaJ provider {} is incompatible with the script sandbox; trying another runtime",
                        source.info.source(), exception);
            }
        }
        try {
            // There is no further fallback, so a failure here ends selection.
            Runtime runtime = new Runtime(Source.bundled());
            LOGGER.info("Using private bundled LuaJ {}", BUNDLED_VERSION);
            return runtime;
        } catch (IOException | ReflectiveOperationException | LinkageError exception) {
            throw new IllegalStateException("Cannot load the private LuaJ runtime", exception);
        }
    }

    /**
     * Holds the engine constructor taking (UUID, ScriptHost), which every session of this runtime
     * is built with.
     */
    static final class Runtime {
        private final RuntimeInfo info;
        private final Constructor<? extends ScriptSession> constructor;

        private Runtime(Source source) throws ReflectiveOperationException {
            this.info = source.info;
            Loader loader = new Loader(source);
            // Initializing the engine and calling its static verifyRuntime here makes a broken
            // provider fail inside select, where the next one can be tried. asSubclass succeeds
            // because ScriptSession comes from the parent loader and is shared.
            Class<? extends ScriptSession> session = Class.forName(ENGINE, true, loader).asSubclass(ScriptSession.class);
            session.getMethod("verifyRuntime").invoke(null);
            this.constructor = session.getConstructor(UUID.class, ScriptHost.class);
        }

        RuntimeInfo info() {
            return info;
        }

        ScriptSession create(UUID graph, ScriptHost host) {
            // Null arguments fail with NullPointerException before any reflection.
            Objects.requireNonNull(graph, "id");
            Objects.requireNonNull(host, "host");
            try {
                return constructor.newInstance(graph, host);
            } catch (ReflectiveOperationException exception) {
                // An exception thrown inside the engine constructor arrives wrapped in
                // InvocationTargetException, so its cause is passed on to show the engine's own
                // error.
                Throwable cause = exception instanceof InvocationTargetException invocation
                        ? invocation.getCause() : exception;
                throw new IllegalStateException("Cannot create the LuaJ script session", cause);
            }
        }
    }

    /**
     * Compares part by part, with missing parts counted as zero, so "3.0" equals "3.0.0" and
     * "3.10" is above "3.9". BigInteger keeps long numerals from overflowing.
     */
    private static int compare(String left, String right) {
        List<BigInteger> a = parts(left), b = parts(right);
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            int c = (i < a.size() ? a.get(i) : BigInteger.ZERO)
                    .compareTo(i < b.size() ? b.get(i) : BigInteger.ZERO);
            if (c != 0) return c;
        }
        return 0;
    }

    private static List<BigInteger> parts(String version) {
        Matcher matcher = VERSION.matcher(version);
        if (!matcher.find()) return List.of();
        return Arrays.stream(matcher.group().split("\\.")).map(BigInteger::new).toList();
    }

    private static InputStream open(URL resource) throws IOException {
        URLConnection connection = resource.openConnection();
        // Open a fresh connection rather than a cached JAR handle.
        connection.setUseCaches(false);
        return connection.getInputStream();
    }

    /**
     * Besides the loader's enumeration, the class is looked up without initialization and its
     * resource URL is added if not yet listed. A loader that can load the class but does not
     * enumerate it therefore still contributes a URL, and lookup failures leave just the
     * enumerated list.
     */
    private static List<URL> resources(ClassLoader loader, String path) throws IOException {
        ArrayList<URL> resources = new ArrayList<>(Collections.list(loader.getResources(path)));
        try {
            Class<?> probe = Class.forName(path.substring(0, path.length() - ".class".length()).replace('/', '.'),
                    false, loader);
            URL resource = probe.getResource("/" + path);
            if (resource != null && !resources.contains(resource)) resources.add(resource);
        } catch (ClassNotFoundException | LinkageError | SecurityException ignored) {
        }
        return resources;
    }

    private static final class Source {
        private final RuntimeInfo info;
        private final URL root;
        private final Map<String, byte[]> classes;
        private final List<ClassLoader> loaders;
        private final List<Source> companions = new ArrayList<>();

        private Source(RuntimeInfo info, URL root, Map<String, byte[]> classes, List<ClassLoader> loaders) {
            this.info = info;
            this.root = root;
            this.classes = classes;
            this.loaders = loaders;
        }

        private static Source installed(URL globals, String path, List<ClassLoader> loaders) throws IOException {
            // Climbs one directory per slash in path, so for org/luaj/vm2/Globals.class the root
            // is three levels above the class file.
            URL root = new URL(globals, "../".repeat((int) path.chars().filter(c -> c == '/').count()));
            // Each source below raises version only when it compares higher. Beating "unknown"
            // needs dotted digits, so an unparseable value never replaces a found one.
            String version = "unknown";
            for (String artifact : List.of("luaj-core", "luaj-jse")) {
                try (InputStream input = open(new URL(root,
                        "META-INF/maven/org.luaj/" + artifact + "/pom.properties"))) {
                    Properties properties = new Properties();
                    properties.load(input);
                    String candidate = properties.getProperty("version", "unknown");
                    if (compare(candidate, version) > 0) version = candidate;
                } catch (IOException ignored) {
                }
            }
            try (InputStream input = open(new URL(root, "META-INF/MANIFEST.MF"))) {
                Attributes attributes = new Manifest(input).getMainAttributes();
                // The root URL is appended so the jar's own file name is scanned along with
                // Class-Path.
                String description = Objects.toString(attributes.getValue("Class-Path"), "") + " " + root;
                Matcher matcher = LUA_JAR.matcher(description);
                while (matcher.find()) if (compare(matcher.group(1), version) > 0) version = matcher.group(1);
                String title = Objects.toString(attributes.getValue("Implementation-Title"), "")
                        .toLowerCase(Locale.ROOT);
                String candidate = attributes.getValue("Implementation-Version");
                // Implementation-Version counts only when the title mentions luaj, so another
                // library's manifest cannot supply the version.
                if (title.contains("luaj") && candidate != null && compare(candidate, version) > 0) version = candidate;
            } catch (IOException ignored) {
            }
            // Reached when no metadata gave a version, e.g. no manifest; the root's jar name is
            // the last source.
            if (version.equals("unknown")) {
                Matcher matcher = LUA_JAR.matcher(root.toExternalForm());
                if (matcher.find()) version = matcher.group(1);
            }
            // Installed sources keep no class bytes and read them from root on demand.
            return new Source(new RuntimeInfo(version, root.toExternalForm(), false),
                    root, Map.of(), loaders);
        }

        /**
         * Copies every org/luaj class from the stored jar into memory; a null root is what marks a
         * source as bundled. A jar without Globals is rejected.
         */
        private static Source bundled() throws IOException {
            LinkedHashMap<String, byte[]> classes = new LinkedHashMap<>();
            try (InputStream raw = LuaJRuntimes.class.getResourceAsStream(BUNDLED)) {
                if (raw == null) throw new IOException("Missing private LuaJ runtime");
                try (JarInputStream jar = new JarInputStream(raw)) {
                    for (JarEntry entry = jar.getNextJarEntry(); entry != null; entry = jar.getNextJarEntry()) {
                        if (entry.getName().startsWith("org/luaj/") && entry.getName().endsWith(".class")) {
                            classes.put(entry.getName(), jar.readAllBytes());
                        }
                    }
                }
            }
            if (!classes.containsKey(GLOBALS)) throw new IOException("The private LuaJ runtime is incomplete");
            return new Source(new RuntimeInfo(BUNDLED_VERSION, BUNDLED, true), null,
                    Map.copyOf(classes), List.of());
        }

        /// Reads a LuaJ class from this provider, falling back to other providers of the same version.
        private byte[] read(String path) throws IOException {
            if (root == null) {
                byte[] value = classes.get(path);
                if (value == null) throw new IOException("Missing private LuaJ class " + path);
                return value;
            }
            try {
                return direct(path);
            } catch (IOException ordinary) {
                // Known companions are tried first. Then, for a known version, every loader is
                // searched for the class, and a root is accepted only if it differs from this one
                // and has the same known version, e.g. one release split across two jars. Accepted
                // roots are remembered once, get no loaders, and are only read directly; if
                // nothing supplies the class, the first error is rethrown.
                for (Source companion : companions) try {
                    return companion.direct(path);
                } catch (IOException ignored) {
                }
                if (!info.version().equals("unknown")) for (ClassLoader loader : loaders) {
                    if (loader == null) continue;
                    for (URL candidate : resources(loader, path)) {
                        Source source = Source.installed(candidate, path, List.of());
                        if (!source.info.source().equals(info.source()) &&
                            !source.info.version().equals("unknown") &&
                            compare(source.info.version(), info.version()) == 0) {
                            if (companions.stream().noneMatch(value -> value.info.source().equals(source.info.source())))
                                companions.add(source);
                            try {
                                return source.direct(path);
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
                throw ordinary;
            }
        }

        private byte[] direct(String path) throws IOException {
            try (InputStream input = open(new URL(root, path))) {
                return input.readAllBytes();
            }
        }
    }

    /**
     * Child-first for org.luaj classes and the engine with its nested classes, parent-first for
     * everything else. Defining the engine here makes its references to org.luaj resolve to this
     * loader's copy, while types such as ScriptSession and ScriptHost stay shared with the parent.
     */
    private static final class Loader extends ClassLoader {
        private final Source source;

        private Loader(Source source) {
            super(LuaJRuntimes.class.getClassLoader());
            this.source = source;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Other types come from the parent; LuaJ and the engine classes are defined here.
            boolean engine = name.equals(ENGINE) || name.startsWith(ENGINE + "$");
            if (!name.startsWith("org.luaj.") && !engine) return super.loadClass(name, resolve);
            // The per-name lock and findLoadedClass stop concurrent requests from defining one
            // class twice.
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    String path = name.replace('.', '/') + ".class";
                    try {
                        byte[] bytes;
                        if (name.startsWith("org.luaj.")) {
                            bytes = source.read(path);
                        } else {
                            // The engine's bytes come from this library's own resources but are
                            // defined in this loader rather than taken from the parent.
                            try (InputStream input = LuaJRuntimes.class.getResourceAsStream("/" + path)) {
                                if (input == null) throw new IOException("Missing sandbox class " + path);
                                bytes = input.readAllBytes();
                            }
                        }
                        loaded = defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException exception) {
                        // Surfacing read failures as ClassNotFoundException lets Runtime's
                        // constructor fail with a ReflectiveOperationException that select
                        // catches.
                        throw new ClassNotFoundException(name, exception);
                    }
                }
                if (resolve) resolveClass(loaded);
                return loaded;
            }
        }

        @Override
        public URL getResource(String name) {
            // LuaJ resources resolve against the provider root; the bundled source has none, so
            // they are not found.
            if (!name.startsWith("org/luaj/")) return super.getResource(name);
            if (source.root == null) return null;
            try {
                return new URL(source.root, name);
            } catch (MalformedURLException ignored) {
                return null;
            }
        }
    }
}
