/*
 * Finds a usable classic LuaJ runtime and loads it in isolation, so script sessions link against
 * exactly one LuaJ copy. `select` probes each class loader for `Globals.class` and builds a
 * `Source` for every provider it finds, taking the version from Maven `pom.properties`, the
 * manifest, or the jar file name. It tries the newest provider that is not older than the bundled
 * version and whose engine adapter loads and passes `verifyRuntime`; if none does, it uses the jar
 * embedded as a resource. Whichever source wins, a fresh `Loader` defines the LuaJ classes and the
 * adapter classes from it. Selection runs once, when the `Selected` holder is first used;
 * `referenceComplexity` always uses the bundled jar through its own holder.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.control.SimulatedComputeProfiler;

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
import java.util.function.Function;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Locates and isolates the best compatible classic LuaJ runtime. */
public final class LuaJRuntimes {

    private static final Logger LOGGER = LoggerFactory.getLogger(LuaJRuntimes.class);
    /**
     * Classes named here and in `COMPLEXITY` are read from this jar's own resources but defined by
     * `Loader`, so their bytecode links against the chosen LuaJ and not the parent's copy.
     */
    private static final String ENGINE = "com.solraro.gadgetsandgizmos.lib.script.LuaJEngine";
    private static final String COMPLEXITY =
            "com.solraro.gadgetsandgizmos.lib.script.LuaComplexityCompiler";
    /**
     * Presence of this resource marks a LuaJ provider. Its three slashes also tell
     * `Source.installed` how many directories to climb to reach the provider root.
     */
    private static final String GLOBALS = "org/luaj/vm2/Globals.class";
    private static final String BUNDLED_VERSION = "3.0.1";
    private static final String BUNDLED = "/META-INF/libraries/luaj-jse.jar";
    /**
     * Needs at least one dot, and `parts` uses only the first match: "3.0.2-SNAPSHOT" gives 3.0.2,
     * while "unknown" or "3" gives no match and compares as all zeros.
     */
    private static final Pattern VERSION = Pattern.compile("[0-9]+(?:\\.[0-9]+)+");
    /**
     * Captures the version suffix of a `luaj-core` or `luaj-jse` jar name, for example
     * "luaj-jse-3.0.2.jar" gives "3.0.2".
     */
    private static final Pattern LUA_JAR = Pattern.compile(
            "luaj-(?:core|jse)-([0-9][a-zA-Z0-9.+_-]*)\\.jar");

    /**
     * Immutable classic-LuaJ provider facts.
     *
     * @param version provider version
     * @param source provider location
     * @param bundled whether the in-jar runtime was selected
     */
    public record RuntimeInfo(String version, String source, boolean bundled) {
    }

    private LuaJRuntimes() {
    }

    /**
     * @return the selected runtime information
     */
    public static RuntimeInfo current() {
        // The first access initializes `Selected` and runs selection. If selection throws, the JVM
        // reports an `ExceptionInInitializerError` here and `NoClassDefFoundError` on later calls.
        return Selected.RUNTIME.info;
    }

    /**
     * @param id the session identity
     * @param host the simulation boundary owner
     * @return a private LuaJ script session
     */
    public static ScriptSession create(final UUID id, final ScriptHost host) {
        return Selected.RUNTIME.create(id, host);
    }

    /**
     * Parses and accounts a reference program with the bundled LuaJ compiler privately
     * loaded from its bundled jar. Unlike runtime creation this does not consult
     * installed providers.
     */
    public static SimulatedComputeProfiler.LuaComplexity referenceComplexity(
            final String source) {
        // The holder class is initialized on the first call, so the embedded jar is read only then
        // and only once.
        return ReferenceCompiler.COMPILER.apply(source);
    }

    private static final class ReferenceCompiler {
        private static final Function<String, SimulatedComputeProfiler.LuaComplexity> COMPILER =
                create();

        @SuppressWarnings("unchecked")
        private static Function<String, SimulatedComputeProfiler.LuaComplexity> create() {
            try {
                Loader loader = new Loader(Source.bundled());
                // The adapter must have a public no-argument constructor and implement `Function`.
                // The cast holds because `Function` and `LuaComplexity` come from the parent
                // loader, which `Loader` delegates to for every name it does not intercept.
                return (Function<String, SimulatedComputeProfiler.LuaComplexity>) Class
                        .forName(COMPLEXITY, true, loader).getConstructor().newInstance();
            } catch (IOException | ReflectiveOperationException | LinkageError error) {
                throw new IllegalStateException(
                        "Cannot load the pinned simulated Lua compiler", error);
            }
        }
    }

    private static final class Selected {
        /**
         * This class's loader is searched before the thread context loader. A provider visible to
         * both is kept once, under the entry found first.
         */
        private static final Runtime RUNTIME = select(
                LuaJRuntimes.class.getClassLoader(),
                Thread.currentThread().getContextClassLoader());
    }

    static Runtime select(final ClassLoader... loaders) {
        Map<String, Source> sources = new LinkedHashMap<>();
        for (ClassLoader loader : loaders) {
            if (loader == null) {
                continue;
            }
            try {
                for (URL resource : resources(loader, GLOBALS)) {
                    // Each installed source keeps every non-null loader so that `read` can later
                    // look for sibling jars of the same version.
                    Source source = Source.installed(resource, GLOBALS,
                            Arrays.stream(loaders).filter(Objects::nonNull).toList());
                    // Sources are keyed by their root URL string, so duplicate URLs from several
                    // loaders collapse into one.
                    sources.putIfAbsent(source.info.source(), source);
                }
            } catch (IOException | SecurityException ex) {
                LOGGER.debug("Cannot inspect a LuaJ provider", ex);
            }
        }
        ArrayList<Source> candidates = new ArrayList<>(sources.values());
        // Sorted newest first. An "unknown" version parses as zero and sorts after real versions,
        // and the stable list sort keeps discovery order among ties.
        candidates.sort((a, b) -> compare(b.info.version(), a.info.version()));
        // Newest first; providers known to be older than the bundled runtime are skipped.
        for (Source source : candidates) {
            // An unknown version cannot be proven older, so it is still tried. With the bundled
            // version 3.0.1, a provider at "3.0.0" compares as -1 and is skipped, while "3.0.1" is
            // tried.
            if (!source.info.version().equals("unknown")
                    && compare(source.info.version(), BUNDLED_VERSION) < 0) {
                continue;
            }
            try {
                // Building a `Runtime` loads the adapter and calls `verifyRuntime`. Missing
                // classes arrive as `ClassNotFoundException`, a `ReflectiveOperationException`, so
                // any failure moves on to the next candidate.
                Runtime runtime = new Runtime(source);
                LOGGER.info("Using installed LuaJ {} from {} in a private sandbox loader",
                        source.info.version(), source.info.source());
                return runtime;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
                LOGGER.warn("LuaJ provider {} is incompatible with the script sandbox; "
                        + "trying another runtime", source.info.source(), ex);
            }
        }
        try {
            // Reached when no installed provider qualifies or all of them failed. A failure here
            // has no fallback and aborts selection.
            Runtime runtime = new Runtime(Source.bundled());
            LOGGER.info("Using private bundled LuaJ {}", BUNDLED_VERSION);
            return runtime;
        } catch (IOException | ReflectiveOperationException | LinkageError ex) {
            throw new IllegalStateException("Cannot load the private LuaJ runtime", ex);
        }
    }

    static final class Runtime {
        private final RuntimeInfo info;
        private final Constructor<? extends ScriptSession> constructor;

        @SuppressWarnings("unchecked")
        private Runtime(final Source source) throws ReflectiveOperationException {
            this.info = source.info;
            // Load the engine adapter and LuaJ through one private loader.
            Loader loader = new Loader(source);
            // `initialize` is true, so the adapter's static initializer runs inside the private
            // loader before verification.
            Class<? extends ScriptSession> engine = Class.forName(ENGINE, true, loader)
                    .asSubclass(ScriptSession.class);
            // A static method invoked with a null receiver. If it throws, the
            // `InvocationTargetException` makes `select` reject this provider.
            engine.getMethod("verifyRuntime").invoke(null);
            // Requires a public (`UUID`, `ScriptHost`) constructor. `ScriptHost` resolves through
            // the parent loader, so it is the caller's type.
            this.constructor = engine.getConstructor(UUID.class, ScriptHost.class);
        }

        RuntimeInfo info() {
            return info;
        }

        ScriptSession create(final UUID id, final ScriptHost host) {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(host, "host");
            try {
                // Each call builds a new session object, but all sessions of one `Runtime` share
                // the classes of its single `Loader`.
                return constructor.newInstance(id, host);
            } catch (ReflectiveOperationException ex) {
                // Unwraps the constructor's own exception so it becomes the cause, instead of the
                // reflective wrapper.
                Throwable cause = ex instanceof InvocationTargetException invocation
                        ? invocation.getCause()
                        : ex;
                throw new IllegalStateException("Cannot create the LuaJ script session", cause);
            }
        }
    }

    /**
     * Compares dotted numeric parts one by one and treats missing parts as zero, so "3.0" equals
     * "3.0.0". Because parts are `BigInteger`, "3.0.10" is greater than "3.0.9", and long numbers
     * cannot overflow.
     */
    private static int compare(final String first, final String second) {
        List<BigInteger> a = parts(first);
        List<BigInteger> b = parts(second);
        for (int idx = 0; idx < Math.max(a.size(), b.size()); idx++) {
            int res = (idx < a.size() ? a.get(idx) : BigInteger.ZERO)
                    .compareTo(idx < b.size() ? b.get(idx) : BigInteger.ZERO);
            if (res != 0) {
                return res;
            }
        }
        return 0;
    }

    private static InputStream open(final URL url) throws IOException {
        URLConnection connection = url.openConnection();
        // Each read opens the resource afresh instead of reusing a cached connection.
        connection.setUseCaches(false);
        return connection.getInputStream();
    }

    /**
     * Callers pass a path ending in ".class". The lookup adds the URL of the class as the loader
     * actually resolves it, which `getResources` may not list.
     */
    private static List<URL> resources(final ClassLoader loader, final String path)
            throws IOException {
        ArrayList<URL> urls = new ArrayList<>(
                Collections.list(loader.getResources(path)));
        try {
            // Strips the six-character ".class" suffix, so "org/luaj/vm2/Globals.class" becomes
            // `org.luaj.vm2.Globals`. `initialize` false keeps its static code from running.
            Class<?> type = Class.forName(
                    path.substring(0, path.length() - 6).replace('/', '.'),
                    false,
                    loader);
            URL url = type.getResource("/" + path);
            if (url != null && !urls.contains(url)) {
                urls.add(url);
            }
        } catch (ClassNotFoundException | LinkageError | SecurityException ex) {
            // The class is not reachable; only the resource lookup above applies.
        }
        return urls;
    }

    /**
     * Only the first dotted numeric run counts: "v3.0.2-beta" gives [3, 0, 2], and text without
     * one gives an empty list.
     */
    private static List<BigInteger> parts(final String version) {
        Matcher match = VERSION.matcher(version);
        if (!match.find()) {
            return List.of();
        }
        return Arrays.stream(match.group().split("\\.")).map(BigInteger::new).toList();
    }

    /**
     * An installed source has a root URL and an empty class map. A bundled source has a null root
     * and holds its class bytes in memory. `companions` grows as `read` finds sibling jars.
     */
    private static final class Source {
        private final RuntimeInfo info;
        private final URL root;
        private final Map<String, byte[]> classes;
        private final List<ClassLoader> loaders;
        private final List<Source> companions = new ArrayList<>();

        private Source(
                final RuntimeInfo info,
                final URL root,
                final Map<String, byte[]> classes,
                final List<ClassLoader> loaders) {
            this.info = info;
            this.root = root;
            this.classes = classes;
            this.loaders = loaders;
        }

        private static Source installed(
                final URL resource, final String path, final List<ClassLoader> loaders)
                throws IOException {
            // Climbs one directory per slash in `path`. For example,
            // "file:/lib/org/luaj/vm2/Globals.class" with three slashes resolves "../../../" to
            // "file:/lib/".
            URL root = new URL(resource,
                    "../".repeat((int) path.chars().filter(ch -> ch == '/').count()));
            String version = "unknown";
            // Both artifacts are tried and the higher version wins. Missing `pom.properties` files
            // are ignored.
            for (String artifact : List.of("luaj-core", "luaj-jse")) {
                try (InputStream stream = open(new URL(root,
                        "META-INF/maven/org.luaj/" + artifact + "/pom.properties"))) {
                    Properties props = new Properties();
                    props.load(stream);
                    String val = props.getProperty("version", "unknown");
                    // Any string containing a nonzero dotted number beats "unknown", which
                    // compares as zero.
                    if (compare(val, version) > 0) {
                        version = val;
                    }
                } catch (IOException ignored) {
                }
            }
            try (InputStream stream = open(new URL(root, "META-INF/MANIFEST.MF"))) {
                Attributes attrs = new Manifest(stream).getMainAttributes();
                // The root URL is appended so its own jar name is scanned too: a root inside
                // "luaj-jse-3.0.2.jar" yields "3.0.2".
                String paths = Objects.toString(attrs.getValue("Class-Path"), "")
                        + " " + root;
                Matcher match = LUA_JAR.matcher(paths);
                while (match.find()) {
                    if (compare(match.group(1), version) > 0) {
                        version = match.group(1);
                    }
                }
                String title = Objects.toString(
                        attrs.getValue("Implementation-Title"), "").toLowerCase(Locale.ROOT);
                String val = attrs.getValue("Implementation-Version");
                // The implementation version is used only when the title mentions luaj; otherwise
                // a jar that merely embeds LuaJ would contribute its own version.
                if (title.contains("luaj") && val != null && compare(val, version) > 0) {
                    version = val;
                }
            } catch (IOException ignored) {
            }
            // Covers roots whose manifest could not be read, where the name scan above never ran.
            if (version.equals("unknown")) {
                Matcher match = LUA_JAR.matcher(root.toExternalForm());
                if (match.find()) {
                    version = match.group(1);
                }
            }
            return new Source(new RuntimeInfo(version, root.toExternalForm(), false),
                    root, Map.of(), loaders);
        }

        private static Source bundled() throws IOException {
            LinkedHashMap<String, byte[]> classes = new LinkedHashMap<>();
            try (InputStream resource = LuaJRuntimes.class.getResourceAsStream(BUNDLED)) {
                if (resource == null) {
                    throw new IOException("Missing private LuaJ runtime");
                }
                try (JarInputStream jar = new JarInputStream(resource)) {
                    for (JarEntry entry = jar.getNextJarEntry();
                            entry != null;
                            entry = jar.getNextJarEntry()) {
                        if (entry.getName().startsWith("org/luaj/")
                                && entry.getName().endsWith(".class")) {
                            classes.put(entry.getName(), jar.readAllBytes());
                        }
                    }
                }
            }
            if (!classes.containsKey(GLOBALS)) {
                throw new IOException("The private LuaJ runtime is incomplete");
            }
            // A null root and an empty loader list mean `read` serves only the in-memory bytes and
            // never searches elsewhere.
            return new Source(new RuntimeInfo(BUNDLED_VERSION, BUNDLED, true),
                    null, Map.copyOf(classes), List.of());
        }

        /**
         * Search order: own root, then remembered companions, then, only for a known version,
         * every loader for another root of exactly equal version. For example, Globals in
         * luaj-core-3.0.2.jar can borrow a class found only in luaj-jse-3.0.2.jar. If all of these
         * fail, the first `IOException` is rethrown.
         */
        private byte[] read(final String path) throws IOException {
            if (root == null) {
                byte[] bytes = classes.get(path);
                if (bytes == null) {
                    throw new IOException("Missing private LuaJ class " + path);
                }
                return bytes;
            }
            try {
                return direct(path);
            } catch (IOException missing) {
                for (Source companion : companions) {
                    try {
                        return companion.direct(path);
                    } catch (IOException ignored) {
                    }
                }
                if (!info.version().equals("unknown")) {
                    for (ClassLoader loader : loaders) {
                        if (loader == null) {
                            continue;
                        }
                        for (URL resource : resources(loader, path)) {
                            // The companion's root is derived from the class path's own depth, and
                            // it gets no loaders, so it never searches further itself.
                            Source companion = installed(resource, path, List.of());
                            if (!companion.info.source().equals(info.source())
                                    && !companion.info.version().equals("unknown")
                                    && compare(companion.info.version(), info.version()) == 0) {
                                if (companions.stream()
                                        .noneMatch(val -> val.info.source()
                                                .equals(companion.info.source()))) {
                                    companions.add(companion);
                                }
                                try {
                                    return companion.direct(path);
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    }
                }
                throw missing;
            }
        }

        private byte[] direct(final String path) throws IOException {
            try (InputStream stream = open(new URL(root, path))) {
                return stream.readAllBytes();
            }
        }
    }

    /**
     * Child-first for `org.luaj` classes and the two adapters, including their nested classes, and
     * parent-first for everything else. Shared types such as `ScriptSession` therefore stay
     * identical on both sides of the boundary.
     */
    private static final class Loader extends ClassLoader {
        private final Source source;

        private Loader(final Source source) {
            super(LuaJRuntimes.class.getClassLoader());
            this.source = source;
        }

        @Override
        protected Class<?> loadClass(
                final String name, final boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith("org.luaj.")
                    && !name.equals(ENGINE)
                    && !name.startsWith(ENGINE + "$")
                    && !name.equals(COMPLEXITY)
                    && !name.startsWith(COMPLEXITY + "$")) {
                return super.loadClass(name, resolve);
            }
            // Locking and `findLoadedClass` ensure each name is defined only once. A second
            // `defineClass` for the same name would throw `LinkageError`.
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null) {
                    String path = name.replace('.', '/') + ".class";
                    try {
                        byte[] bytes;
                        if (name.startsWith("org.luaj.")) {
                            bytes = source.read(path);
                        } else {
                            try (InputStream stream = LuaJRuntimes.class
                                    .getResourceAsStream("/" + path)) {
                                if (stream == null) {
                                    throw new IOException("Missing sandbox class " + path);
                                }
                                bytes = stream.readAllBytes();
                            }
                        }
                        type = defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException ex) {
                        // Wrapped so that `Class.forName` callers see a `ClassNotFoundException`,
                        // which `select` treats as an incompatible provider.
                        throw new ClassNotFoundException(name, ex);
                    }
                }
                if (resolve) {
                    resolveClass(type);
                }
                return type;
            }
        }

        @Override
        public URL getResource(final String name) {
            if (!name.startsWith("org/luaj/")) {
                return super.getResource(name);
            }
            // A bundled source has no URL for its classes, so LuaJ resources are reported as
            // absent. For an installed source the URL is built without checking that it exists.
            if (source.root == null) {
                return null;
            }
            try {
                return new URL(source.root, name);
            } catch (MalformedURLException ex) {
                return null;
            }
        }
    }

}
