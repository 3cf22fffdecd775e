/*
 * Stands in for the mod loader in tests. It scans the built class folder with ASM for classes
 * annotated @Mod and @EventBusSubscriber, constructs the mods for one dist and registers each
 * subscriber on the mod bus or the game bus. It then posts registry, config, payload and lifecycle
 * events in that order. Each dist is joined at most once per JVM and cached, since constructing a
 * mod binds its registers; a later join only switches FMLEnvironment.dist. The joined host keeps
 * the container, its bus and the registered payloads, which deliver uses to route a payload to its
 * handler.
 */
package com.solraro.gadgetsandgizmos.lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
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
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Joins the library as the host (and the start) does, once per test JVM: the @Mod classes of the
 * dist, the @EventBusSubscriber classes of the build, the mod-bus lifecycle through load complete.
 */
public final class Host {
    static final String MODID = "gadgetsngizmos";
    /**
     * The bus accepts only events marked IModBusEvent.
     */
    final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    /**
     * loadConfigs walks this container's configs, and it is the entry added to ModList under the
     * library's id.
     */
    final ModContainer container = new ModContainer(MODID, modBus);
    /**
     * Also the argument given to any mod constructor parameter that is neither a bus nor a
     * container.
     */
    final Dist dist;
    /** The payloads the mod registered when it joined, as the network keeps them. */
    private List<PayloadRegistrar.Registration<?>> payloads;

    private Host(Dist dist) {
        this.dist = dist;
    }

    /** The joins made in this JVM: the @Mod classes are constructed once (their registers bind once), so test classes share them. */
    private static final Map<Dist, Host> JOINED = new HashMap<>();

    /**
     * Synchronized so two test classes running in one JVM cannot join the same dist twice. A
     * repeat join still resets FMLEnvironment.dist, because joining another dist in between
     * changes it.
     */
    static synchronized Host join(Dist dist) throws Exception {
        Host joined = JOINED.get(dist);
        if (joined != null) {
            FMLEnvironment.dist = dist;
            return joined;
        }
        Host host = firstJoin(dist);
        JOINED.put(dist, host);
        return host;
    }

    private static Host firstJoin(Dist dist) throws Exception {
        // The dist is set before any mod is constructed, so mod code reading FMLEnvironment sees
        // it.
        FMLEnvironment.dist = dist;
        Host host = new Host(dist);
        // The container is in ModList before construction, so lookups of the library's id succeed
        // during it.
        ModList.get().add(host.container);
        Map<String, Map<String, Object>> mods = annotated("Lnet/neoforged/fml/common/Mod;");
        for (Map.Entry<String, Map<String, Object>> mod : mods.entrySet()) {
            if (onDist(mod.getValue().get("dist"), dist)) {
                host.construct(Class.forName(mod.getKey()));
            }
        }
        for (Map.Entry<String, Map<String, Object>> sub : annotated("Lnet/neoforged/fml/common/EventBusSubscriber;").entrySet()) {
            if (onDist(sub.getValue().get("value"), dist)) {
                ("MOD".equals(sub.getValue().get("bus")) ? host.modBus : NeoForge.EVENT_BUS).register(Class.forName(sub.getKey()));
            }
        }
        // Posted after constructors and subscribers are bound, so their listeners receive one
        // RegisterEvent for each built-in registry.
        for (Registry<?> registry : BuiltInRegistries.all()) {
            host.modBus.post(new RegisterEvent(registry));
        }
        // Server configs always wait for startServer. A server dist also skips client configs, and
        // a client dist loads every type but SERVER.
        host.loadConfigs(type -> type != ModConfig.Type.SERVER && (dist.isClient() || type != ModConfig.Type.CLIENT));
        RegisterPayloadHandlersEvent payloads = new RegisterPayloadHandlersEvent();
        host.modBus.post(payloads);
        // The registrations are copied once here, and deliver only ever sees this copy.
        host.payloads = List.copyOf(payloads.getRegistrations());
        // Setup events go through dispatch so enqueued work runs; client setup runs only on the
        // client, and load complete always comes last.
        host.dispatch(new FMLCommonSetupEvent());
        if (dist.isClient()) {
            host.dispatch(new FMLClientSetupEvent());
        }
        host.dispatch(new FMLLoadCompleteEvent());
        return host;
    }

    /** What the host does when a server starts: server configs load, then the starting event. */
    MinecraftServer startServer() {
        // Each call builds a new server.
        MinecraftServer server = new MinecraftServer();
        // Server configs load before the starting event, so its handlers see the loaded values.
        loadConfigs(type -> type == ModConfig.Type.SERVER);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        return server;
    }

    /** What the network does with a payload on arrival: the handler registered for its type takes it, from the player. */
    @SuppressWarnings("unchecked")
    void deliver(CustomPacketPayload payload, Player from) {
        // Registrations are matched on the payload type's id and the first match wins; a type
        // never registered fails with an AssertionError naming the id.
        PayloadRegistrar.Registration<CustomPacketPayload> registration = (PayloadRegistrar.Registration<CustomPacketPayload>) payloads
            .stream().filter(r -> r.type().id().equals(payload.type().id())).findFirst().orElseThrow(() -> new AssertionError(payload.type().id()));
        // The handler runs on the caller's thread, with a context whose enqueued work also runs
        // immediately.
        registration.handler().handle(payload, from(from));
    }

    /** A player joining the server: in the level and on the server's player list. */
    static ServerPlayer player(ServerLevel level, String name) {
        ServerPlayer player = new ServerPlayer(level, name);
        // The player goes into both the level and the player list, so code that finds players
        // either way finds this one.
        level.addFreshEntity(player);
        level.getServer().getPlayerList().getPlayers().add(player);
        return player;
    }

    /** A fluid as a mod declares one: of its own type, with no bucket. */
    static Fluid fluid(FluidType.Properties properties) {
        // Each call makes a new FluidType, so two fluids built from the same properties still have
        // different types.
        FluidType type = new FluidType(properties);
        return new Fluid() {
            @Override
            public Item getBucket() {
                // No bucket item exists for this fluid.
                return null;
            }

            @Override
            public FluidType getFluidType() {
                return type;
            }
        };
    }

    /** A handler's context for a payload from the player (the local one, or none, on the client); enqueued work runs at once. */
    public static IPayloadContext from(Player player) {
        return new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // The task runs inline before the completed future returns, so its effects are
                // visible as soon as the handler returns.
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        };
    }

    /** A small text resource, as a pack holds one. */
    public static Resource text(String json) {
        // No pack source; each open returns a new stream over the same bytes.
        return new Resource(null, () -> new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    /** The resources of one pack (namespace "pack"), from a map of location to resource. */
    public static ResourceManager resources(Map<ResourceLocation, Resource> files) {
        return new ResourceManager() {
            @Override
            public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
                // A LinkedHashMap keeps matches in the map's iteration order.
                Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
                files.forEach((id, resource) -> {
                    // Only paths under path plus a slash match, so "a" does not match "ab/x"; the
                    // location's namespace is not checked.
                    if (id.getPath().startsWith(path + "/") && filter.test(id)) found.put(id, resource);
                });
                return found;
            }

            @Override
            public Set<String> getNamespaces() {
                // The one namespace is reported regardless of the locations the map holds.
                return Set.of("pack");
            }

            @Override
            public Optional<Resource> getResource(ResourceLocation location) {
                return Optional.ofNullable(files.get(location));
            }
        };
    }

    private void construct(Class<?> modClass) throws Exception {
        // The first declared constructor is used, so each mod class is expected to declare exactly
        // one.
        Constructor<?> constructor = modClass.getDeclaredConstructors()[0];
        // Each parameter is filled by its type: IEventBus gets the mod bus, ModContainer the
        // container, and any other type the dist.
        Object[] args = java.util.Arrays.stream(constructor.getParameterTypes())
            .map(type -> type == IEventBus.class ? modBus : type == ModContainer.class ? container : dist)
            .toArray();
        constructor.newInstance(args);
    }

    private void loadConfigs(java.util.function.Predicate<ModConfig.Type> which) {
        for (ModConfig config : container.getConfigs()) {
            if (which.test(config.getType())) {
                // The spec loads before the Loading event, so listeners read the loaded values.
                config.getSpec().load();
                modBus.post(new ModConfigEvent.Loading(config));
            }
        }
    }

    private void dispatch(ParallelDispatchEvent event) {
        // runEnqueuedWork runs the work that handlers queued during the event, on the caller's
        // thread.
        modBus.post(event).runEnqueuedWork();
    }

    private static boolean onDist(Object dists, Dist dist) {
        // The values are enum constant names; a missing attribute means every dist.
        return dists == null || ((List<?>) dists).contains(dist.name());
    }

    /** The folder the library's classes were built into. */
    static Path classesRoot() throws URISyntaxException {
        // The code source location of the library's main class, here the folder it was compiled
        // into.
        return Path.of(GadgetsNGizmosLibraryNeoForge.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /** The built classes carrying the annotation (class-file retention included), with its values. */
    static Map<String, Map<String, Object>> annotated(String descriptor) throws IOException, URISyntaxException {
        Path root = classesRoot();
        // A TreeMap sorts by class name, so mods are constructed and subscribers registered in a
        // stable order.
        Map<String, Map<String, Object>> found = new java.util.TreeMap<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : walk.filter(p -> p.toString().endsWith(".class")).toList()) {
                try (InputStream in = Files.newInputStream(file)) {
                    Map<String, Object> values = annotation(in, descriptor);
                    if (values != null) {
                        // The path relative to the root, with separators made forward slashes,
                        // turns into a class name; for example a/b/C$D.class gives a.b.C$D, so
                        // nested classes keep their dollar sign.
                        String name = root.relativize(file).toString().replace('\\', '/');
                        found.put(name.substring(0, name.length() - ".class".length()).replace('/', '.'), values);
                    }
                }
            }
        }
        return found;
    }

    private static Map<String, Object> annotation(InputStream in, String descriptor) throws IOException {
        // The one-element array lets the anonymous visitor hand back its map; it stays null when
        // the class lacks the annotation.
        Map<String, Object>[] result = new Map[1];
        new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                // The visible flag is ignored, so annotations with class-file retention count as
                // well as runtime ones.
                if (!desc.equals(descriptor)) {
                    return null;
                }
                Map<String, Object> values = new HashMap<>();
                result[0] = values;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        values.put(name, value);
                    }

                    @Override
                    public void visitEnum(String name, String desc, String value) {
                        // Enum values are stored by constant name only, which is what onDist and
                        // the "MOD" check compare against.
                        values.put(name, value);
                    }

                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        // Array values become lists of their elements, in declaration order.
                        List<Object> list = new ArrayList<>();
                        values.put(name, list);
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String n, Object value) {
                                list.add(value);
                            }

                            @Override
                            public void visitEnum(String n, String desc, String value) {
                                list.add(value);
                            }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        return result[0];
    }
}
