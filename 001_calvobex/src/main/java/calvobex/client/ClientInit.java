/*
 * Registers the client-side event listeners and an optional start-up audit of mixins. init puts a
 * logout listener on the game bus that calls the forget and clear methods of six client classes.
 * It also adds a high-priority use handler, two client-tick diagnostics, and a listener that drops
 * the link of an entity leaving a client level. The mod bus is used only when -Dctf.audit=true, to
 * run audit at load complete. audit loads target classes by reflection and looks for injected
 * method names, counting every problem. With -Dctf.auditExit=true it then ends the process with
 * status 0 or 1.
 */
package calvobex.client;

import calvobex.ClientLinks;
import calvobex.SilentMixins;
import calvobex.TrainFunctionality;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public final class ClientInit {
    private ClientInit() {}

    /**
     * modBus is only read when the audit property is set. Every other listener goes on
     * NeoForge.EVENT_BUS, so they are registered whatever bus is passed.
     */
    public static void init(IEventBus modBus) {
        // Drop all per-session client state on logout.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            ClientLinks.clear();
            CouplingDiag.forget();
            ClientDiag.forgetSession();
            BogeyVisualProbe.clear();
            BogeyFollow.forgetHalfTurns();
            DrawOffset.forgetEverything();
        });
        // HIGH, so sub-level interaction is handled before normal-priority listeners.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, SubLevelInteraction::onUse);
        NeoForge.EVENT_BUS.addListener(CouplingDiag::onClientTick);
        NeoForge.EVENT_BUS.addListener(ClientDiag::onClientTick);
        // Forget the link of an entity that leaves a client level.
        NeoForge.EVENT_BUS.addListener(EntityLeaveLevelEvent.class, event -> {
            // Leave events from a server-side level are ignored here, because the link table is
            // keyed by client entity id.
            if (event.getLevel().isClientSide()) ClientLinks.remove(event.getEntity().getId());
        });
        // Opt-in check that the mixins were applied.
        if (Boolean.getBoolean("ctf.audit")) modBus.addListener((FMLLoadCompleteEvent e) -> audit());
    }

    private static void audit() {
        // Pairs a fully qualified class name with a substring that some declared method of that
        // class must contain once the mixin is applied.
        record Check(String target, String marker) {}
        Check[] checks = {
                new Check("com.simibubi.create.content.contraptions.AbstractContraptionEntity",
                        "ctf$noColliderWhenReplaced"),
                new Check("com.simibubi.create.content.contraptions.render.ContraptionEntityRenderer",
                        "ctf$skipReplacedCarriage"),
                new Check("com.simibubi.create.content.contraptions.render.ContraptionVisual",
                        "ctf$collapseWhenReplaced"),
                new Check("com.simibubi.create.content.trains.entity.CarriageContraptionVisual",
                        "ctf$hideBogeysWhenReplaced"),
                new Check("dev.engine_room.flywheel.lib.visual.AbstractEntityVisual", "ctf$entity"),
                new Check("dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual", "ctf$blockEntity"),
                new Check("com.simibubi.create.content.trains.entity.CarriageBogey", "ctf$yaw"),
                new Check("com.simibubi.create.content.trains.entity.CarriageBogey", "ctf$wheelAngle"),
                new Check("com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity",
                        "ctf$mirrorCreatesWheelAngle"),
                new Check("net.minecraft.world.entity.LivingEntity", "ctf$stillWhileAsleep"),
                new Check("dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation.EntitySubLevelRotationHelper",
                        "ctf$sleeperIsTurnedOnce"),
                new Check("net.minecraft.world.entity.ai.behavior.SetWalkTargetFromBlockMemory",
                        "ctf$keepBlocksOfTheTrain"),
                new Check("com.simibubi.create.content.trains.bogey.BogeyBlockEntityVisual",
                        "ctf$aimAlongTheTrack"),
                new Check("com.simibubi.create.content.contraptions.Contraption",
                        "ctf$assemblyStarts"),
                new Check("com.simibubi.create.content.contraptions.AbstractContraptionEntity",
                        "ctf$syncBlocksBeforeDisassembly"),
                new Check("com.simibubi.create.content.contraptions.AbstractContraptionEntity",
                        "ctf$removeSubLevelAfterDisassembly"),
                new Check("com.simibubi.create.content.contraptions.AbstractContraptionEntity",
                        "ctf$saveLink"),
                new Check("com.simibubi.create.content.contraptions.AbstractContraptionEntity",
                        "ctf$loadLink"),
                new Check("com.simibubi.create.content.contraptions.ContraptionCollider",
                        "ctf$noCollisionWhenReplaced"),
                new Check("com.simibubi.create.content.contraptions.ContraptionHandlerClient",
                        "ctf$noRayHitWhenReplaced")
        };
        // Sums problems from the marker checks, the silent injections and the Sable check; it
        // alone decides the exit status.
        int failed = 0;
        for (Check check : checks) {
            try {
                // Passing false loads the class without running its static initialisers. A missing
                // class throws, and that is counted below as a failure.
                Class<?> cls = Class.forName(check.target(), false, ClientInit.class.getClassLoader());
                // The marker is matched as a substring of each method name. The interface test
                // ignores the marker, so a class implementing an interface whose name ends in
                // EntityVisualAccessor passes every check aimed at it.
                boolean visualProbe = java.util.Arrays.stream(cls.getDeclaredMethods())
                        .map(java.lang.reflect.Method::getName)
                        .anyMatch(name -> name.contains(check.marker()))
                        // A class that implements an EntityVisualAccessor also counts as applied.
                        || java.util.Arrays.stream(cls.getInterfaces())
                        .anyMatch(i -> i.getName().endsWith("EntityVisualAccessor"));
                TrainFunctionality.LOG.info("[CTF audit] {} {} -> {}",
                        visualProbe ? "APPLIED " : "MISSING ", cls.getSimpleName(), check.marker());
                if (!visualProbe) failed++;
            } catch (Throwable t) {
                failed++;
                TrainFunctionality.LOG.error("[CTF audit] FAILED to load {}", check.target(), t);
            }
        }
        // Injections declared with require = 0: nothing else reports when one of these is missing.
        int silent = 0;
        int silentMissing = 0;
        // Example: three entries, one with an absent optional target and one not applied. This
        // gives silent = 2 and silentMissing = 1, logs "1 of 2", and adds 1 to failed.
        for (var entry : SilentMixins.forSide(SilentMixins.Side.CLIENT)) {
            // Counted before the lookup, so a skipped entry has to undo this below.
            silent++;
            try {
                Class<?> cls = Class.forName(entry.target(), false, ClientInit.class.getClassLoader());
                // Unlike the first loop, no interface test applies here; only a matching method
                // name counts.
                boolean applied = java.util.Arrays.stream(cls.getDeclaredMethods())
                        .map(java.lang.reflect.Method::getName)
                        .anyMatch(name -> name.contains(entry.marker()));
                TrainFunctionality.LOG.info("[CTF audit] {} {} -> {}  (SILENT: require = 0, nothing else would say)",
                        applied ? "APPLIED " : "MISSING ", cls.getSimpleName(), entry.marker());
                if (!applied) {
                    silentMissing++;
                    // A missing silent injection counts both in the silent tally and in the
                    // overall problem total.
                    failed++;
                    TrainFunctionality.LOG.error("[CTF audit] {} did NOT apply and its absence is silent. {}",
                            entry.marker(), entry.why());
                }
            } catch (Throwable t) {
                // An entry whose target may be absent is logged and skipped without adding a
                // problem. It does not count towards silent.
                if (entry.targetMayBeAbsent()) {
                    // The entry allows its target to be missing, so this is not counted as a failure.
                    TrainFunctionality.LOG.info("[CTF audit] NOT CHECKED {} -> {} (target not in this game folder)",
                            entry.target(), entry.marker());
                    // Takes back the count made at the top of the loop, so skipped entries do not
                    // inflate the "of N" figure.
                    silent--;
                    continue;
                }
                failed++;
                // A target that is required but cannot be loaded counts as an injection that did
                // not apply.
                silentMissing++;
                TrainFunctionality.LOG.error("[CTF audit] FAILED to load {} to check the silent injection {}",
                        entry.target(), entry.marker(), t);
            }
        }
        // No checked entry counts as a problem, so the audit cannot pass while checking nothing.
        if (silent == 0) {
            // Every entry was skipped, or the list is empty: the audit checked nothing.
            failed++;
            TrainFunctionality.LOG.error("[CTF audit] this audit checked NO silent client injection, so it is not doing the job it exists for. If one was removed, remove its SilentMixins entry too, on purpose.");
        } else {
            TrainFunctionality.LOG.info("[CTF audit] {} of {} silent client injection(s) applied",
                    silent - silentMissing, silent);
        }
        try {
            Class<?> cls = Class.forName("com.simibubi.create.content.contraptions.AbstractContraptionEntity",
                    false, ClientInit.class.getClassLoader());
            // Exact name match, unlike the substring tests above. This checks that Sable's own
            // injection is on the contraption entity.
            boolean sable = java.util.Arrays.stream(cls.getDeclaredMethods())
                    .anyMatch(m -> m.getName().equals("sable$shouldCollide"));
            TrainFunctionality.LOG.info("[CTF audit] Sable's sable$shouldCollide present on the contraption entity: {}", sable);
            if (!sable) failed++;
        } catch (Throwable t) {
            // A load failure here adds a problem without logging a line of its own.
            failed++;
        }
        TrainFunctionality.LOG.info("[CTF audit] done, problems: {}", failed);
        if (Boolean.getBoolean("ctf.auditExit")) {
            // halt skips shutdown hooks, so log4j is shut down first to flush the audit lines that
            // were just written.
            org.apache.logging.log4j.LogManager.shutdown();
            // Exit status is 0 only when no problem of any kind was counted, which lets a script
            // read the result.
            Runtime.getRuntime().halt(failed == 0 ? 0 : 1);
        }
    }
}
