package calvobex;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.mojang.logging.LogUtils;

import calvobex.client.ClientInit;

import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;

@Mod(TrainFunctionality.ID)
public class TrainFunctionality {

    public static final String ID = "create_train_functionality";
    public static final Logger LOG = LogUtils.getLogger();

    /**
     * Game time at which the stages last ran, per dimension, so a second call in the same game
     * tick can be told apart. Cleared when the server stops.
     */
    private static final Map<ResourceKey<Level>, Long> LAST_STAGES_TICK = new HashMap<>();
    static int doubleTicks;

    public TrainFunctionality(IEventBus modBus, ModContainer container, Dist dist) {
        container.registerConfig(ModConfig.Type.COMMON, TrainConfig.SPEC);

        // Name the settings that differ from their defaults when the config is loaded, and again
        // whenever it is reloaded while the game runs. The values are read when the event fires.
        modBus.addListener((ModConfigEvent.Loading e) -> reportSettings("as the game started"));
        modBus.addListener((ModConfigEvent.Reloading e) -> reportSettings("CHANGED while the game was running"));

        StickerContent.BLOCKS.register(modBus);
        StickerContent.ITEMS.register(modBus);
        StickerContent.ATTACHMENTS.register(modBus);
        StickerContent.LOOT_MODIFIERS.register(modBus);
        modBus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            if (e.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
                e.accept(StickerContent.STICKER_ITEM);
            }
        });

        modBus.addListener(TrainFunctionality::registerPayloads);

        // The train-name fix - see FobRename.
        FobRename.install();

        // enqueueWork runs the registration on the main thread after the parallel setup phase.
        modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(MovableBlocks::register));
        modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(SubLevelSplits::register));

        // Only registered outside a production environment (see DevCommand).
        if (!FMLEnvironment.production) {
            // Dev-only, while the recovery command below is registered in every environment.
            NeoForge.EVENT_BUS.addListener(DevCommand::register);
        }
        NeoForge.EVENT_BUS.addListener(RecoveryCommand::register);

        // HIGH so the wrench sees the click before normal-priority handlers do.
        // (See StrandedWrench.onRightClick.)
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, StrandedWrench::onRightClick);

        // See MassBreakGuard.
        NeoForge.EVENT_BUS.addListener(MassBreakGuard::onBreak);
        NeoForge.EVENT_BUS.addListener(MassBreakGuard::onExplosion);

        // Tell a player who starts tracking a linked carriage that it is linked.
        NeoForge.EVENT_BUS.addListener(TrainFunctionality::onStartTracking);

        // Hold the linked poses after each physics tick.
        NeoForge.EVENT_BUS.addListener((ForgeSablePostPhysicsTickEvent e) ->
            SubLevelLinks.holdPose(e.getPhysicsSystem())
        );

        // LOWEST, so the stages run after the other handlers of the level tick.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LevelTickEvent.Post e) -> {
            if (e.getLevel() instanceof ServerLevel serverLevel) {
                tickStages(serverLevel);
            }
        });

        // See SaveGuard.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> SaveGuard.tick(e.getServer()));

        // Forget this world's state when the server stops, else a rejoin reads back the old
        // world's data.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            // Report what this run skipped before it is cleared.
            Skips.sayAtTheEnd();
            // Must come after sayAtTheEnd, which reports the skips that this call clears.
            Skips.clear();
            SubLevelLinks.forgetEverything();
            LAST_STAGES_TICK.clear();
            Failsafe.clear();      // this world's failures, not the next one's
            StrandedWrench.forgetEverything();
            SolidFuel.clear();
            FuelLedger.clear();
            PlotCensus.clear();
            WaystoneRides.clear();
            HeldBuilds.forgetEverything();
        });

        // ClientInit is touched only on the client dist.
        if (dist.isClient()) {
            ClientInit.init(modBus);
        }

        // One line with the version and any switches set, so a log says how this run was set up.
        LOG.info("[CTF] Create: Train Functionality {} loaded{}",
                ModList.get().getModContainerById(ID)
                        .map(c -> c.getModInfo().getVersion().toString())
                        .orElse("(version unknown)"),
                activeSwitches());
    }

    /**
     * The system properties starting with "ctf." that are set, as one sorted list so the line is
     * stable from run to run. Empty when none are set.
     */
    private static String activeSwitches() {
        try {
            List<String> on = new ArrayList<>();
            // Only properties whose key and value are both strings are listed.
            for (String name : System.getProperties().stringPropertyNames()) {
                if (name.startsWith("ctf.")) {
                    on.add(name + "=" + System.getProperty(name));
                }
            }
            if (on.isEmpty()) {
                return "";
            }
            Collections.sort(on);
            return " | SWITCHES SET: " + String.join(", ", on)
                    + " - these change what this mod does, so any log compared against another must match on them";
        } catch (RuntimeException e) {
            // A failure to read the properties, such as a SecurityException, is put into the log
            // line and does not abort the constructor.
            return " | (could not read the switches: " + e + ")";
        }
    }

    /**
     * Logs which settings differ from their defaults, or that none do. Nothing is logged before
     * the config has loaded.
     */
    private static void reportSettings(String when) {
        // This runs during config event dispatch, so a failure is only logged, never thrown.
        try {
            // A Loading event may fire before the values exist. It is skipped quietly rather than
            // reporting defaults that may not hold.
            if (!TrainConfig.SPEC.isLoaded()) {
                return;
            }
            List<String> changed = changedSettings();
            if (changed.isEmpty()) {
                LOG.info("[CTF] settings ({}): every setting is at its default", when);
            } else {
                LOG.info("[CTF] SETTINGS CHANGED FROM DEFAULT ({}): {} - these change what this mod does, so any log compared against another must match on them",
                        when, String.join(", ", changed));
            }
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[CTF] could not read the settings in order to name them in the log ({}). This is a fault in the REPORTING only and changes nothing about what the mod does - but it does mean a log from this run cannot be told apart from one with different settings, so do not compare two runs on it.", e);
        }
    }

    /**
     * Every setting that differs from its default, as "path=value (default x)", sorted.
     */
    static List<String> changedSettings() {
        List<String> changed = new ArrayList<>();
        // Each entry reads like "section.key=5 (default 3)", built from the dotted path of the
        // entry.
        collectChangedSettings(TrainConfig.SPEC.getSpec(), TrainConfig.SPEC.getValues(),
                new ArrayList<>(), changed);
        // Sorted so the logged line has the same order from run to run.
        Collections.sort(changed);
        return changed;
    }

    private static void collectChangedSettings(UnmodifiableConfig spec, UnmodifiableConfig values,
                                               List<String> path, List<String> into) {
        for (UnmodifiableConfig.Entry entry : spec.entrySet()) {
            Object specValue = entry.getRawValue();
            path.add(entry.getKey());
            try {
                // The key is passed as a one-element path, so a key that contains a dot is looked
                // up as a single name and not split. With no matching values section, raw is null
                // and nothing under it is reported.
                Object raw = values == null ? null : values.getRaw(List.of(entry.getKey()));
                if (specValue instanceof UnmodifiableConfig nested) {
                    collectChangedSettings(nested, raw instanceof UnmodifiableConfig n ? n : null, path, into);
                } else if (specValue instanceof ModConfigSpec.ValueSpec valueSpec) {
                    // Value entries may hold ConfigValue wrappers or plain values, so wrappers are
                    // unwrapped before comparing.
                    Object now = raw instanceof ModConfigSpec.ConfigValue<?> wrapped ? wrapped.get() : raw;
                    Object def = valueSpec.getDefault();
                    // Values are compared by their text; a missing value is not reported.
                    if (now != null && !String.valueOf(now).equals(String.valueOf(def))) {
                        into.add(String.join(".", path) + "=" + now + " (default " + def + ")");
                    }
                }
            } finally {
                // Pops the key pushed above even if the lookup throws, so the shared path stays in
                // step with the recursion depth.
                path.remove(path.size() - 1);
            }
        }
    }

    /** Runs the stages once per level per game tick; a second call in the same game tick is
     * counted in {@link #doubleTicks} and skipped (except at game time 0). */
    static void tickStages(ServerLevel level) {
        long now = level.getGameTime();
        Long lastHere = LAST_STAGES_TICK.get(level.dimension());
        // lastHere is checked for null before it is unboxed for the comparison. At game time 0 a
        // repeated call is not treated as a double and runs the stages again.
        if (lastHere != null && lastHere == now && now != 0) {
            doubleTicks++; // see #doubleTicks
            return;
        }
        // Recorded before any stage runs, so a stage that throws with the failsafe off still
        // counts as this tick's run.
        LAST_STAGES_TICK.put(level.dimension(), now);

        // With the failsafe off the stages run unguarded, and a failure propagates.
        if (Failsafe.OFF) {
            // Same stages in the same order as the guarded path below, but with no injected
            // failures and nothing recorded.
            FuelLedger.settle(level);
            SolidFuel.settle(level);
            DevSetup.tick(level);
            AutoConvert.tick(level);
            TickOrder.before(level);
            SubLevelLinks.syncAll(level);
            TickOrder.after(level);
            LinkRegistry.tick(level);
            TrainVillagers.tick(level);
            Conductors.tick(level);
            SubLevelSplits.tick(level);
            FuelLedger.refresh(level);
            PlotCensus.refresh(level);
            SolidFuel.afterCensus(level);
            Failsafe.sweepCompleted();
            return;
        }

        // Each stage is caught so that its failure is recorded and the stages after it still run.
        try {
            // The injection sits inside the try, so an injected failure is recorded like a real
            // one and the stage call is skipped.
            Failsafe.injectIfAsked(Failsafe.Stage.SETTLE);
            FuelLedger.settle(level);
        } catch (Throwable t) { Failsafe.record(Failsafe.Stage.SETTLE, t, now); }
        try {
            // Has no injection point of its own and is recorded under SETTLE. It is a separate try
            // so a failed FuelLedger.settle does not skip it.
            SolidFuel.settle(level);
        } catch (Throwable t) { Failsafe.record(Failsafe.Stage.SETTLE, t, now); }
        try {
            Failsafe.injectIfAsked(Failsafe.Stage.DEV_SETUP);
            DevSetup.tick(level);
        } catch (Throwable t) { Failsafe.record(Failsafe.Stage.DEV_SETUP, t, now); }
        try {
            Failsafe.injectIfAsked(Failsafe.Stage.AUTO_CONVERT);
            AutoConvert.tick(level);
        } catch (Throwable t) { Failsafe.record(Failsafe.Stage.AUTO_CONVERT, t, now); }
        try {
            Failsafe.injectIfAsked(Failsafe.Stage.TICK_ORDER_BEFORE);
            TickOrder.before(level);
        } catch (Throwable t) { Failsafe.record(Failsafe.Stage.TICK_ORDER_BEFORE, t, now); }
        try {
            Failsafe.injectIfAsked(Failsafe.Stage.SYNC);
            SubLevelLinks.syncAll(level);
        } catch (Throwable t) { Failsafe.record(Failsafe.Stage.SYNC, t, now); }
        try {
            Failsafe.injectIfAsked(Failsafe.Stage.TICK_ORDER_AFTER);
            TickOrder.after(level);
        } catch (Throwable t) { Failsafe.record(Failsafe.Stage.TICK_ORDER_AFTER, t, now); }
        try {
            Failsafe.injectIfAsked(Failsafe.Stage.REGISTRY);
            LinkRegistry.tick(level);
        } catch (Throwable t) { Failsafe.record(Failsafe.Stage.REGISTRY, t, now); }
        try {
            Failsafe.injectIfAsked(Failsafe.Stage.VILLAGERS);
            TrainVillagers.tick(level);
        } catch (Throwable t) { Failsafe.record(Failsafe.Stage.VILLAGERS, t, now); }
        try {
            Failsafe.injectIfAsked(Failsafe.Stage.CONDUCTORS);
            Conductors.tick(level);
        } catch (Throwable t) { Failsafe.record(Failsafe.Stage.CONDUCTORS, t, now); }

        try {
            Failsafe.injectIfAsked(Failsafe.Stage.SPLITS);
            SubLevelSplits.tick(level);
        } catch (Throwable t) { Failsafe.record(Failsafe.Stage.SPLITS, t, now); }
        try {
            Failsafe.injectIfAsked(Failsafe.Stage.FUEL_REFRESH);
            FuelLedger.refresh(level);
        } catch (Throwable t) { Failsafe.record(Failsafe.Stage.FUEL_REFRESH, t, now); }
        try {
            Failsafe.injectIfAsked(Failsafe.Stage.CENSUS);
            PlotCensus.refresh(level);
        } catch (Throwable t) { Failsafe.record(Failsafe.Stage.CENSUS, t, now); }
        // Guarded on its own, so a failed census does not also skip it.
        try {
            // Its failures are recorded under CENSUS too, though it runs even when
            // PlotCensus.refresh has failed.
            SolidFuel.afterCensus(level);
        } catch (Throwable t) { Failsafe.record(Failsafe.Stage.CENSUS, t, now); }

        // Reached whether or not any stage failed, since every failure above is caught.
        Failsafe.sweepCompleted();
    }


    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Version "1" of the payload protocol. Client and server must register the same version to
        // exchange LinkPayload.
        event.registrar("1").playToClient(
            LinkPayload.TYPE,
            LinkPayload.CODEC,
            (payload, context) -> ClientLinks.set(payload.entityId(), payload.linked(), payload.plotOrigin())
        );
    }

    /**
     * A player entering tracking range of a linked carriage is sent its link.
     */
    private static void onStartTracking(PlayerEvent.StartTracking event) {
        // Links are looked up by UUID, but the client is sent the network entity id, which is what
        // ClientLinks is keyed by.
        SubLevelLinks.Link link = SubLevelLinks.linkFor(event.getTarget().getUUID());

        // Only linked carriages send anything, so a client never gets a "not linked" payload from
        // here.
        if (event.getEntity() instanceof ServerPlayer player && link != null) {
            PacketDistributor.sendToPlayer(
                player,
                new LinkPayload(event.getTarget().getId(), true, link.plotOrigin)
            );
        }
    }

}
