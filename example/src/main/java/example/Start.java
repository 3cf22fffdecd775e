/*
 * Plays the loader's part for every mod on the class path, for one dist chosen on the command
 * line. It finds each mod's metadata file, reads class annotations straight from class files with
 * ASM, constructs @Mod classes, binds @EventBusSubscriber classes, then posts the mod-bus
 * lifecycle events in a fixed order. Each mod has its own container and bus, and every post to all
 * buses walks them in construction order. A short server run follows: configs, start events,
 * twenty ticks, the requested console commands, stop events. Problems from every step collect in
 * one list, which run returns and main turns into an exception.
 */
package example;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * The start: does the host's part for every mod on the class path, for one dist.
 * {@code Start [server|client] [--command "..."]...}
 */
public final class Start {
    /**
     * Class-file descriptors of the annotations looked for, in the form ASM reports, so they match
     * the keys of the map that annotations returns.
     */
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    /**
     * Number of server ticks run before the console commands.
     */
    private static final int TICKS = 20;

    private final Dist dist;
    private final PrintStream out;
    private final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    /**
     * Mod files keyed by modId and so sorted by id; a second metadata file with the same id
     * replaces the first.
     */
    private final Map<String, ModFile> files = new TreeMap<>();
    /**
     * Containers in the order their mods were first constructed; posts to all mod buses, config
     * loading and payload counting follow this order.
     */
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    /**
     * For each constructed mod, how many payload registrations its bus collected; read back by
     * report.
     */
    private final Map<String, Integer> payloads = new TreeMap<>();
    /**
     * Filled by every step; run returns this list and main fails when it is not empty.
     */
    private final List<String> problems = new ArrayList<>();

    public Start(Dist dist, PrintStream out) {
        this.dist = dist;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        // Server is the default; if several dist words are given the last one wins, and each
        // --command takes the next argument whole as one command.
        Dist dist = Dist.DEDICATED_SERVER;
        List<String> commands = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "server" -> dist = Dist.DEDICATED_SERVER;
                case "client" -> dist = Dist.CLIENT;
                case "--command" -> commands.add(args[++i]);
                default -> throw new IllegalArgumentException("usage: Start [server|client] [--command \"...\"]...");
            }
        }
        List<String> problems = new Start(dist, System.out).run(commands);
        if (!problems.isEmpty()) {
            // Every problem is listed, one per indented line, so a single failure shows them all.
            throw new IllegalStateException("The start found problems:\n  " + String.join("\n  ", problems));
        }
    }

    /** Loads every mod, runs a server with the given console commands, and returns the problems found. */
    public List<String> run(List<String> commands) throws Exception {
        // The dist is set globally before any mod class is loaded, so code that checks
        // FMLEnvironment.dist while constructing sees the chosen dist.
        FMLEnvironment.dist = dist;
        out.println("dist " + (dist.isClient() ? "client" : "server"));
        findModFiles();
        constructMods();
        // Binding comes after construction because it looks up each mod's container, and only
        // construction creates containers.
        bindSubscribers();
        // One RegisterEvent per built-in registry, posted to every mod bus, lets mods fill the
        // registries before setup and before report counts them.
        for (Registry<?> registry : BuiltInRegistries.all()) {
            postModBus(new RegisterEvent(registry));
        }
        // Loads every config type except SERVER, and CLIENT only on the client dist; SERVER
        // configs wait until runServer has a server.
        loadConfigs(type -> type != ModConfig.Type.SERVER && (dist.isClient() || type != ModConfig.Type.CLIENT));
        for (ModContainer container : containers.values()) {
            // Each bus gets its own event, so the stored count is that mod's registrations alone.
            RegisterPayloadHandlersEvent event = container.getEventBus().post(new RegisterPayloadHandlersEvent());
            payloads.put(container.getModId(), event.getRegistrations().size());
        }
        // A constructor reference picks the Supplier overload, which builds a new setup event for
        // each mod and runs the work queued on it.
        postModBus(FMLCommonSetupEvent::new);
        if (dist.isClient()) {
            postModBus(FMLClientSetupEvent::new);
            // Client-only registration comes after client setup and before load complete.
            postClientRegistration();
        }
        postModBus(FMLLoadCompleteEvent::new);
        runServer(commands);
        report();
        return problems;
    }

    // ---- finding the mods: each class path root that holds META-INF/neoforge.mods.toml ----

    private record ModFile(String modId, List<String> mixinConfigs, List<String> classes) {
    }

    private void findModFiles() throws IOException, URISyntaxException {
        // Each metadata file the loader can see marks one mod root.
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            String toml;
            try (InputStream in = url.openStream()) {
                toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Only the first modId line names the mod; a file without one is recorded as a problem
            // and skipped.
            Matcher id = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(toml);
            if (!id.find()) {
                problems.add(url + ": no modId");
                continue;
            }
            List<String> mixins = new ArrayList<>();
            // Every config = "..." line is kept as a mixin config name, checked later by report.
            Matcher m = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(toml);
            while (m.find()) {
                mixins.add(m.group(1));
            }
            // For a jar the root is the jar file itself; for a directory the toml sits at
            // root/META-INF/neoforge.mods.toml, so two getParent calls reach root.
            Path root = url.getProtocol().equals("jar")
                ? Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI())
                : Path.of(url.toURI()).getParent().getParent();
            files.put(id.group(1), new ModFile(id.group(1), mixins, classNames(root)));
        }
    }

    /**
     * Lists each class under a root as a sorted binary name: in a directory,
     * root/example/Start.class becomes example/Start.class relative to root, then example.Start.
     * Backslashes are turned into slashes first, so Windows paths also end up dotted.
     */
    private static List<String> classNames(Path root) throws IOException {
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.filter(p -> p.toString().endsWith(".class"))
                    .forEach(p -> names.add(root.relativize(p).toString().replace('\\', '/')));
            }
        } else {
            try (JarFile jar = new JarFile(root.toFile())) {
                jar.stream().filter(e -> e.getName().endsWith(".class")).forEach(e -> names.add(e.getName()));
            }
        }
        // module-info and package-info files declare no class to inspect, so they are dropped.
        names.removeIf(n -> n.endsWith("module-info.class") || n.endsWith("package-info.class"));
        return names.stream().map(n -> n.substring(0, n.length() - ".class".length()).replace('/', '.')).sorted().toList();
    }

    /** The annotations of a class as the class file holds them (without loading the class). */
    private Map<String, Map<String, Object>> annotations(String className) throws IOException {
        // Collects only class-level annotations, keyed by descriptor; SKIP_CODE leaves method
        // bodies unparsed, and the class is neither loaded nor initialised.
        Map<String, Map<String, Object>> found = new LinkedHashMap<>();
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) {
                // Null, unlike an empty map, means no class file exists for the name; checkMixins
                // tells the two cases apart this way.
                return null;
            }
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    found.put(descriptor, values);
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            // Class-valued elements are stored as class names, so they read like
                            // plain strings.
                            values.put(name, value instanceof Type t ? t.getClassName() : value);
                        }

                        @Override
                        public void visitEnum(String name, String descriptor, String value) {
                            // Enum values keep only the constant name, which onThisDist compares
                            // with Dist.name().
                            values.put(name, value);
                        }

                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            List<Object> list = new ArrayList<>();
                            // Array elements land in a list under the element's name, so a dist
                            // array reads as, for example, [CLIENT].
                            values.put(name, list);
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String n, Object value) {
                                    list.add(value instanceof Type t ? t.getClassName() : value);
                                }

                                @Override
                                public void visitEnum(String n, String d, String value) {
                                    list.add(value);
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return found;
    }

    /** Whether an annotation's dist list (absent: both) names the running dist. */
    private boolean onThisDist(Object dists) {
        // A null list means both dists; otherwise the list holds constant names such as CLIENT or
        // DEDICATED_SERVER, matched against the running dist.
        return dists == null || ((List<?>) dists).contains(dist.name());
    }

    // ---- constructing the mods ----

    private void constructMods() throws Exception {
        for (ModFile file : files.values()) {
            for (String className : file.classes()) {
                Map<String, Object> mod = annotations(className).get(MOD);
                // Classes without @Mod, or whose dist list leaves out this dist, are not
                // constructed.
                if (mod == null || !onThisDist(mod.get("dist"))) {
                    continue;
                }
                String modId = (String) mod.get("value");
                // Several @Mod classes with the same id share one container and bus; only the
                // first of them adds it to the mod list.
                ModContainer container = containers.computeIfAbsent(modId, id -> {
                    IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                    ModContainer c = new ModContainer(id, bus);
                    ModList.get().add(c);
                    return c;
                });
                // Initialising the class here runs its static initialisers before the constructor
                // does.
                Class<?> modClass = Class.forName(className, true, loader);
                // Only the first declared constructor is used. Each parameter is filled by its
                // type from what the host holds, and any other type throws, which ends the whole
                // run.
                Constructor<?> constructor = modClass.getDeclaredConstructors()[0];
                Object[] args = Arrays.stream(constructor.getParameterTypes()).map(type -> {
                    if (type == IEventBus.class) {
                        return container.getEventBus();
                    }
                    if (type == ModContainer.class) {
                        return container;
                    }
                    if (type == Dist.class) {
                        return dist;
                    }
                    throw new IllegalArgumentException(className + ": the host has no " + type.getName() + " to give");
                }).toArray();
                // Allows mod constructors that are not public.
                constructor.setAccessible(true);
                constructor.newInstance(args);
                out.println("constructed " + modId + " (" + className + ")");
            }
        }
    }

    /** Binds each @EventBusSubscriber class of a mod file to the bus its annotation names, on the dists it names. */
    private void bindSubscribers() throws Exception {
        for (ModFile file : files.values()) {
            for (String className : file.classes()) {
                Map<String, Object> sub = annotations(className).get(SUBSCRIBER);
                // For @EventBusSubscriber the value element is the dist list, so an absent value
                // binds on both dists.
                if (sub == null || !onThisDist(sub.get("value"))) {
                    continue;
                }
                // Without a modid element the subscriber belongs to the mod of the file that holds
                // it.
                String modId = (String) sub.getOrDefault("modid", file.modId());
                ModContainer container = containers.get(modId);
                if (container == null) {
                    problems.add(className + ": subscriber of mod " + modId + ", which is not loaded");
                    continue;
                }
                Class<?> clazz = Class.forName(className, true, loader);
                // Only an explicit bus of MOD goes to the mod's own bus; any other value, or none,
                // registers on the game bus.
                if ("MOD".equals(sub.get("bus"))) {
                    container.getEventBus().register(clazz);
                } else {
                    NeoForge.EVENT_BUS.register(clazz);
                }
            }
        }
    }

    // ---- the mod bus lifecycle ----

    private void postModBus(Event event) {
        // One event object visits every mod bus in container order, so all mods' handlers add to
        // the same event.
        containers.values().forEach(c -> c.getEventBus().post(event));
    }

    private void postModBus(java.util.function.Supplier<ParallelDispatchEvent> factory) {
        for (ModContainer container : containers.values()) {
            // A new event per bus; work a mod enqueues during the post runs right after it, before
            // the next mod's event is posted.
            ParallelDispatchEvent event = container.getEventBus().post(factory.get());
            event.runEnqueuedWork();
        }
    }

    /** The client's registration events: extensions, colours, models and renderers. */
    private void postClientRegistration() {
        // One BlockColors is shared by the block and item colour events, so item colour handlers
        // see the block colours registered just before.
        BlockColors blockColors = new BlockColors();
        postModBus(new RegisterClientExtensionsEvent());
        postModBus(new RegisterColorHandlersEvent.Block(blockColors));
        postModBus(new RegisterColorHandlersEvent.Item(new ItemColors(), blockColors));
        postModBus(new ModelEvent.RegisterAdditional());
        postModBus(new EntityRenderersEvent.RegisterRenderers());
        // The baking event gets an empty model map, so its handlers find no baked models.
        postModBus(new ModelEvent.ModifyBakingResult(new java.util.HashMap<>()));
    }

    private void loadConfigs(java.util.function.Predicate<ModConfig.Type> which) {
        for (ModContainer container : containers.values()) {
            for (ModConfig config : container.getConfigs()) {
                if (which.test(config.getType())) {
                    // The spec is loaded before the Loading event, so handlers read loaded values;
                    // only the owning mod's bus hears the event.
                    config.getSpec().load();
                    container.getEventBus().post(new ModConfigEvent.Loading(config));
                }
            }
        }
    }

    // ---- the server ----

    private void runServer(List<String> commands) {
        MinecraftServer server = new MinecraftServer();
        // SERVER configs load once a server exists, before any server event is posted.
        loadConfigs(type -> type == ModConfig.Type.SERVER);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        // The command selection follows the dist: integrated on the client, dedicated on the
        // server.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
            dist.isClient() ? Commands.CommandSelection.INTEGRATED : Commands.CommandSelection.DEDICATED));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        // Each tick posts server Pre, then Pre and Post for every level, then ticks the server,
        // then posts server Post; this repeats TICKS times.
        for (int tick = 0; tick < TICKS; tick++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            for (ServerLevel level : server.getAllLevels()) {
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            }
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
        // Commands run after the ticks, in the order given, each echoed with a leading > and run
        // as the server's own command source.
        for (String command : commands) {
            out.println("> " + command);
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
        }
        // Prints the names of the dispatcher's root commands, sorted by the TreeSet.
        out.println("commands: " + new TreeSet<>(server.getCommands().getDispatcher().getRoot().getChildren().stream()
            .map(n -> n.getName()).toList()));
        // Stopping and stopped events close the run, after all commands.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    // ---- what each mod registered ----

    private void report() throws IOException {
        // One line per mod file in modId order, such as: mod x: configs=[...] payloads=1 item=2
        // mixins(x.mixins.json)=3/3.
        for (ModFile file : files.values()) {
            String modId = file.modId();
            ModContainer container = containers.get(modId);
            StringBuilder line = new StringBuilder("mod " + modId + ":");
            // A mod file with no @Mod class constructed on this dist has no container, so only its
            // mixin configs are reported.
            if (container == null) {
                line.append(" not constructed on this dist");
            } else {
                line.append(" configs=").append(container.getConfigs().stream()
                    .map(c -> c.getType().extension() + (c.getSpec().isLoaded() ? "" : "(not loaded)")).toList());
                line.append(" payloads=").append(payloads.get(modId));
                for (Registry<?> registry : BuiltInRegistries.all()) {
                    // Counts the registry's ids in the mod's namespace; a registry with none is
                    // left out of the line.
                    long count = registry.keySet().stream().filter(id -> id.getNamespace().equals(modId)).count();
                    if (count > 0) {
                        line.append(' ').append(registry.key().location().getPath()).append('=').append(count);
                    }
                }
            }
            // Mixin configs are checked even for mods that were not constructed on this dist.
            for (String config : file.mixinConfigs()) {
                line.append(' ').append(checkMixins(config));
            }
            out.println(line);
        }
    }

    /** Checks that every class a mixin config names exists and carries @Mixin; says how many it found. */
    private String checkMixins(String config) throws IOException {
        // A missing config is recorded and yields name=missing. Otherwise each name in the mixins,
        // client and server arrays, whatever the dist, is prefixed with the package and looked up
        // as a class file. A name with no class file, or without @Mixin, is recorded. For example,
        // package a.m listing Foo and Bar, where Bar lacks @Mixin, gives mixins(cfg)=1/2.
        JsonObject json;
        try (InputStream in = loader.getResourceAsStream(config)) {
            if (in == null) {
                problems.add("mixin config " + config + " is missing");
                return config + "=missing";
            }
            json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        int listed = 0;
        int found = 0;
        for (String list : List.of("mixins", "client", "server")) {
            JsonArray names = json.getAsJsonArray(list);
            // An absent array counts as empty and adds nothing to listed.
            for (int i = 0; names != null && i < names.size(); i++) {
                listed++;
                String name = pkg + "." + names.get(i).getAsString();
                Map<String, Map<String, Object>> annotations = annotations(name);
                if (annotations == null) {
                    problems.add(config + ": " + name + " does not exist");
                } else if (!annotations.containsKey(MIXIN)) {
                    problems.add(config + ": " + name + " has no @Mixin");
                } else {
                    found++;
                }
            }
        }
        // The plugin class is only checked for existence, not for any annotation.
        if (json.has("plugin") && annotations(json.get("plugin").getAsString()) == null) {
            problems.add(config + ": plugin " + json.get("plugin").getAsString() + " does not exist");
        }
        return "mixins(" + config + ")=" + found + "/" + listed;
    }
}
