/*
 * Brings the mod up inside a test JVM in the same order the loader would. It sets the physical
 * side, adds the container to the mod list, builds the main mod class reflectively, registers the
 * annotated subscribers, fills every built-in registry, loads the configs, and then runs the setup
 * events. The constructor, the subscribers and each posted event all share the single `modBus` and
 * `container` created here. Client setup runs only when the side passed in is a client. Everything
 * is posted synchronously, so `join` returns once load-complete work has finished.
 */
package mc.hrajtostudio.createbiomass;

import java.lang.reflect.Constructor;
import java.util.List;
import mc.hrajtostudio.createbiomass.events.ClientModEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Joins the mod as the host does, once per test JVM (the host's registries and game bus are global). */
final class Host {
    final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    final ModContainer container = new ModContainer(CreateBiomass.MODID, modBus);

    private Host() {
    }

    static Host join(Dist dist) throws Exception {
        FMLEnvironment.dist = dist;
        Host host = new Host();
        ModList.get().add(host.container);
        // The first declared constructor is used, and its arguments are matched by type. An
        // `IEventBus` parameter gets the mod bus, a `ModContainer` gets the container, and any
        // other parameter gets the `Dist`. For example, `(IEventBus, ModContainer, Dist)` becomes
        // `[modBus, container, dist]`.
        Constructor<?> constructor = CreateBiomass.class.getDeclaredConstructors()[0];
        Object[] args = java.util.Arrays.stream(constructor.getParameterTypes())
            .map(type -> type == IEventBus.class ? host.modBus : type == ModContainer.class ? host.container : dist)
            .toArray();
        constructor.newInstance(args);
        for (Class<?> subscriber : List.of(ClientModEvents.class, Config.class)) {
            EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
            // A subscriber is registered only if its annotation lists this side. It goes on the
            // mod bus when its bus is `MOD`, and on the game bus otherwise.
            if (List.of(annotation.value()).contains(dist)) {
                (annotation.bus() == EventBusSubscriber.Bus.MOD ? host.modBus : NeoForge.EVENT_BUS).register(subscriber);
            }
        }
        // Each registry gets its own `RegisterEvent`, so deferred registers attached by the
        // constructor add their entries before setup starts.
        for (Registry<?> registry : BuiltInRegistries.all()) {
            host.modBus.post(new RegisterEvent(registry));
        }
        for (ModConfig config : host.container.getConfigs()) {
            // Server configs are skipped. For each other config, the spec is loaded before
            // `Loading` is posted, so listeners read values that are already loaded.
            if (config.getType() != ModConfig.Type.SERVER) {
                config.getSpec().load();
                host.modBus.post(new ModConfigEvent.Loading(config));
            }
        }
        host.dispatch(new FMLCommonSetupEvent());
        if (dist.isClient()) {
            host.dispatch(new FMLClientSetupEvent());
        }
        host.dispatch(new FMLLoadCompleteEvent());
        return host;
    }

    private void dispatch(ParallelDispatchEvent event) {
        // `post` returns the event, and `runEnqueuedWork` then runs whatever listeners queued
        // during it; without that call the queued work would never run.
        modBus.post(event).runEnqueuedWork();
    }
}
