/*
 * Holds a fixed catalogue of mixin handlers whose failure to apply would go unnoticed, each with
 * its target class, handler marker, side, whether the target may be missing and what breaks
 * without it, next to a set of mixin names known to fail loudly. forSide filters the catalogue by
 * side, classified tells whether a name is in either list, and declaredMixinClasses reads every
 * entry of the four mixin config resources from the classpath. Each name from the configs can then
 * be checked with classified. All state is static and built once, so the methods may be called in
 * any order and any number of times.
 */
package calvobex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The mixins whose failure to apply is silent, each with what would break without it, and the
 * mixins that are known to fail loudly.
 */
public final class SilentMixins {
    /**
     * Only static members exist, so the class is never instantiated.
     */
    private SilentMixins() {}

    /** Which side the mixin runs on. */
    public enum Side {
        /**
         * forSide compares these with ==, which is exact for enum constants.
         */
        COMMON, CLIENT
    }

    /**
     * @param targetMayBeAbsent whether the target class can be missing at load
     */
    public record Silent(String mixinClass, String target, String marker, Side side, boolean targetMayBeAbsent,
                  String why) {}

    /**
     * One entry per handler rather than per class, so a mixin with several handlers appears
     * several times: SableDrawOffsetMixin three times, and SchematicUploadRefusalMixin and
     * client.BogeyRendererAimMixin twice each. That gives 17 entries from 13 distinct classes.
     * Names are written as the configs list them, relative and with any "client." prefix, because
     * classified matches them by exact string equality. List.of keeps this order and cannot be
     * changed at runtime.
     */
    private static final List<Silent> ALL = List.of(
            new Silent("AbstractContraptionEntityMixin",
                    "com.simibubi.create.content.contraptions.AbstractContraptionEntity",
                    "ctf$noColliderWhenReplaced", Side.COMMON, false,
                    "a replaced carriage would collide with its own sub-level and shove it around; the target method is SABLE'S, added by Sable's own mixin, which is why it cannot be required"),
            new Silent("SchematicUploadRefusalMixin",
                    "com.simibubi.create.content.schematics.ServerSchematicLoader",
                    "ctf$refuseOverABuildableTrain", Side.COMMON, false,
                    "a schematic of a buildable train could be uploaded, which captures the plot's blocks and not the train"),
            new Silent("SchematicUploadRefusalMixin",
                    "com.simibubi.create.content.schematics.ServerSchematicLoader",
                    "ctf$saveTheTrainAsBuilt", Side.COMMON, false,
                    "in single player a Save and Upload over a buildable train would fall through to Create's exporter, which the backstop then refuses: the player gets Create's generic failure instead of their train saved as built"),
            new Silent("SchematicExportRefusalMixin",
                    "com.simibubi.create.content.schematics.SchematicExport",
                    "ctf$refuseOverABuildableTrain", Side.COMMON, false,
                    "the same hole, by the export path"),
            new Silent("PhysicsAssemblerGuardMixin",
                    "dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlockEntity",
                    "ctf$notSomebodysTrain", Side.COMMON, true,
                    "an Aeronautics physics assembler bolted to a buildable train would destroy the WHOLE train when pulled - measured before this guard: every block of the test carriage gone, its sub-level with it, no exception and nothing in any log. Its config is \"required\": false and its target only exists with Create: Aeronautics installed, so it is silent twice over"),
            new Silent("ConductorLookedAtGoalMixin",
                    "com.railwayteam.railways.content.conductor.ConductorEntity$ConductorLookedAtGoal",
                    "ctf$pressWhatIsOnTheTrain", Side.COMMON, true,
                    "a Steam 'n Rails conductor on a buildable carriage would go back to searching the world around itself and pressing track-side blocks while ignoring the lever the player built on the train - the flagship \"mob doing a job on a train\" case. Silent twice over: the target is an inner class of somebody else's mod, and that mod is a soft dependency whose whole config RailwaysMixinPlugin switches off"),
            new Silent("JobBasedGoalAccessorMixin",
                    "com.railwayteam.railways.content.conductor.ConductorEntity$JobBasedGoal",
                    "ctf$conductor", Side.COMMON, true,
                    "the inject above would have no conductor to work with and the conductor fix would be inert"),
            new Silent("ConductorAccessorMixin",
                    "com.railwayteam.railways.content.conductor.ConductorEntity",
                    "ctf$fakePlayer", Side.COMMON, true,
                    "without it the fix cannot see whether Steam 'n Rails has made the conductor's fake player yet, and the first server tick of a freshly capped conductor would NPE inside their own use-event code"),
            new Silent("client.BogeyRendererAimMixin",
                    "com.simibubi.create.content.trains.bogey.BogeyBlockEntityRenderer",
                    "ctf$aimAlongTheTrack", Side.CLIENT, false,
                    "addon bogeys would stop being aimed along the track entirely. This is the SECOND draw path: an addon whose BogeyStyle supplies no usable Flywheel visual never reaches BogeyBlockEntityVisual at all, and that path once went two sessions unfixed because nothing watched it"),
            new Silent("client.BogeyRendererAimMixin",
                    "com.simibubi.create.content.trains.bogey.BogeyBlockEntityRenderer",
                    "ctf$putTheTransformBack", Side.CLIENT, false,
                    "the aim transform would be left on the pose stack, so everything drawn after an addon bogey would be displaced. Listed separately from the HEAD inject above because either can stop matching alone"),
            new Silent("client.SableSleeperRotationMixin",
                    "dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation.EntitySubLevelRotationHelper",
                    "ctf$sleeperIsTurnedOnce", Side.CLIENT, false,
                    "a player asleep on a moving train would be turned twice and drawn at the wrong angle; the target is SABLE'S own helper"),
            new Silent("client.SchematicAndQuillRefusalMixin",
                    "com.simibubi.create.content.schematics.client.SchematicAndQuillHandler",
                    "ctf$refuseOverABuildableTrain", Side.CLIENT, false,
                    "a player could capture a buildable train with the schematic and quill, getting the plot's blocks rather than the train - the client half of the same refusal the two server hooks make"),
            new Silent("client.SlidingDoorProbeMixin",
                    "com.simibubi.create.content.decoration.slidingDoor.SlidingDoorRenderer",
                    "ctf$sayItWasAsked", Side.CLIENT, false,
                    "a diagnostic only: it tells the two possible sliding-door shapes apart in a real client log. Nothing a player sees breaks if it is absent, but then the one tool for that still-unproven fix is gone silently, which is worth a line in an audit"),
            new Silent("SableDrawOffsetMixin",
                    "dev.ryanhcode.sable.sublevel.ClientSubLevel",
                    "ctf$retardThePointer", Side.CLIENT, false,
                    "a build would be drawn slightly AHEAD of its own train on a bend - measured at 2.22 ticks ahead of the track while the carriage sits 0.98 behind it. Purely cosmetic, which is exactly why it lives in a config that is not required: if Sable moves ClientSubLevel.tick on a point release, the right outcome is the old appearance, not a pack that will not launch. DrawOffset.verdict() reports NEVER_APPLIED when the handler has not run, because that and a computed zero both leave the figure at 0.0 and nothing else could tell them apart"),
            new Silent("SableDrawOffsetMixin",
                    "dev.ryanhcode.sable.sublevel.ClientSubLevel",
                    "ctf$retardTheSeed", Side.CLIENT, false,
                    "a build already drawn with an offset would be re-seeded by setInitialPosesFrom on Sable's un-retarded clock while tick() keeps writing the retarded one, so it would lurch backwards across the whole offset in one frame, carrying the camera of anyone riding it. A split child goes through this seed straight after the handler below. One handler covers BOTH getSampleAt calls there, no ordinal, which is what keeps lastPose and logicalPose a pair"),
            new Silent("SableDrawOffsetMixin",
                    "dev.ryanhcode.sable.sublevel.ClientSubLevel",
                    "ctf$inheritTheOffset", Side.CLIENT, false,
                    "breaking a block that joins a piece a player built splits the sub-level, and the half that comes off is not in ClientLinks until the server re-announces it - so without this it is drawn on the un-retarded clock beside the half it came off, which is still retarded: two halves of one build visibly out of step by the whole draw offset"),
            new Silent("client.SleeperRenderProbeMixin",
                    "net.minecraft.client.renderer.entity.LivingEntityRenderer",
                    "ctf$whereIsTheSleeperDrawn", Side.CLIENT, false,
                    "a diagnostic only, and the only thing in the project that can say WHERE a sleeping mob is actually drawn. It is pinned to an ordinal of a vanilla PoseStack.translate, exactly the kind of target a Minecraft update moves, so it is silent and this audit is what notices. Without it, whether a villager on a train is drawn differently from one in an ordinary bed can only be judged by eye - which has already been wrong here once"));

    /** The mixins known to fail loudly, so they need no entry in the silent list. */
    private static final Set<String> LOUD = Set.of(
            "BogeyWrenchGuardMixin", "ActorGateMixin", "CarriageBogeyAccessor",
            "CarriageContraptionEntityMixin", "ContraptionColliderMixin", "ContraptionInteractionMixin",
            "ContraptionRemovalMixin", "ContraptionSuperglueAccessor", "StructureTemplateAccessor",
            "ContraptionEntityTransformInvoker", "ContraptionPlacementMixin", "FireSpreadGuardMixin",
            "HarvestFarmlandMixin", "HoneyGlueAssemblyMixin", "HoneyGlueMixin", "LookControlMixin",
            "MountedStorageManagerMixin", "MoveToBlockGoalMixin", "OwnTrainBreakingMixin", "PanicGoalMixin",
            "PathNavigationAccessor", "RedstoneLinkNetworkHandlerMixin", "SecondaryPoiSensorMixin",
            "SetWalkTargetFromBlockMemoryMixin", "ToolboxHandlerMixin", "VillagerMakeLoveMixin",
            "WallClimberNavigationMixin", "WrapperMountedFluidStorageMixin",
            "client.BlockEntityVisualAccessor", "client.BogeyBlockEntityVisualMixin",
            "client.BogeyWheelAngleMixin", "client.CarriageContraptionVisualMixin",
            "client.ContraptionEntityRendererMixin", "client.ContraptionHandlerClientMixin",
            "client.ContraptionVisualMixin", "client.EntityVisualAccessor", "client.SleepingLimbsMixin",
            "client.SleeperRenderDebugMixin");

    /**
     * The leading slash makes Class.getResourceAsStream resolve each path from the classpath root
     * rather than from this class's package. Files are read in this order, and their entries are
     * appended in this order.
     */
    private static final String[] CONFIGS = {
            "/create_train_functionality.mixins.json",
            "/create_train_functionality.simulated.mixins.json",
            "/create_train_functionality.railways.mixins.json",
            "/create_train_functionality.drawoffset.mixins.json",
    };

    /**
     * Builds a new mutable list in catalogue order on every call, so a caller may change it
     * without touching ALL. A class with several handlers appears once per handler: CLIENT gives
     * the last 9 entries, and COMMON gives the first 8.
     */
    public static List<Silent> forSide(Side side) {
        List<Silent> out = new ArrayList<>();
        // Entries with the other side are skipped; no entry has a null side, so the comparison
        // cannot miss one.
        for (Silent s : ALL) if (s.side() == side) out.add(s);
        return out;
    }

    /** Whether the mixin is listed, as loud or as silent. */
    public static boolean classified(String mixinClass) {
        // The set lookup comes first because it is constant time; the catalogue after it needs a
        // linear scan.
        if (LOUD.contains(mixinClass)) return true;
        // Matching is exact and case sensitive, so "client.X" and "X" are different names. The
        // loop returns on the first match, so the repeated entries of one class cost nothing
        // extra.
        for (Silent s : ALL) if (s.mixinClass().equals(mixinClass)) return true;
        // A name in neither list, including an empty string, is reported as not classified.
        return false;
    }

    /**
     * Every entry of the mixin configs, as relative class names; empty if any config cannot be
     * found or read.
     */
    public static List<String> declaredMixinClasses() {
        // All or nothing: a missing or unreadable config returns an empty list at once and drops
        // the entries already gathered from the configs before it. A partial list is therefore
        // never returned.
        List<String> out = new ArrayList<>();
        for (String config : CONFIGS) {
            // try-with-resources closes the stream on every path, including the early returns
            // inside the block. getResourceAsStream reports a missing resource with null rather
            // than an exception, which is why the null check below is needed.
            try (InputStream in = SilentMixins.class.getResourceAsStream(config)) {
                if (in == null) {
                    TrainFunctionality.LOG.warn("[CTF mixins] could not find the mixin config {} on the classpath", config);
                    return List.of();
                }
                // Several failures end in the catch below and so in an empty list: malformed JSON,
                // a top-level value that is not an object, a listed key that is not an array, or
                // an element that is not a string. The reader decodes as UTF-8 whatever the
                // platform default is.
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // These are the three Mixin config sections: both sides, client only and server
                // only. A config may leave any of them out, and a missing key is skipped rather
                // than treated as an error.
                for (String key : new String[]{"mixins", "client", "server"}) {
                    if (!root.has(key)) continue;
                    // Duplicates are kept. A name listed under two keys, or in two configs,
                    // appears twice in the result.
                    for (JsonElement e : root.getAsJsonArray(key)) out.add(e.getAsString());
                }
            } catch (Exception e) {
                // Any exception is caught here, parse and I/O errors alike; it is logged with its
                // stack trace and never rethrown.
                TrainFunctionality.LOG.warn("[CTF mixins] could not read the mixin config {}", config, e);
                return List.of();
            }
        }
        // The result is mutable and ordered by config, then by section in the order mixins,
        // client, server, then by position in each array.
        return out;
    }

    /**
     * Counts handler entries, which is 17, not distinct mixin classes, which is 13. The loud set
     * is not included.
     */
    public static int count() {
        return ALL.size();
    }
}
