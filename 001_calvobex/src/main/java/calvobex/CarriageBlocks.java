package calvobex;

import com.simibubi.create.AllTags;
import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.trains.entity.CarriageContraption;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Answers, for the blocks of a sub-level that a train carriage has replaced, "what is the carriage block
 * there right now?".
 *
 * <p>Create's carriage keeps <i>its own copy of the blocks on the train</i>. A sub-level is a plot with the
 * real blocks on it, so the carriage can ask the plot instead of reading its own copy. When the copy differs
 * from reality this brings the copy in line with the reality; when Create has no copy of a control panel
 * that stands on the plot, it builds one on the spot. It changes nothing while the copy and the plot agree.
 */
public final class CarriageBlocks {
    private CarriageBlocks() {}
    /** {@code -Dctf.noCopyRefresh=true} turns this off. */
    private static final boolean OFF = Boolean.getBoolean("ctf.noCopyRefresh");

    /** {@code -Dctf.noOwnTrainGuard=true} turns {@link #isTheCarriageItself} off: it then always answers false. */
    private static final boolean NO_OWN_TRAIN_GUARD = Boolean.getBoolean("ctf.noOwnTrainGuard");

    /** How many carriage blocks were corrected since the last {@link #clear}. */
    public static int refreshed = 0;

    /** How far a carriage's own blocks can be from its plot origin in any direction, at most. */
    private static final int REACH = 64;

    /** Whether a local position lies within {@link #REACH} of the plot origin on every axis. */
    public static boolean withinReach(BlockPos local) {
        // Same box as the checks inside matchTheRealBlock and isTheCarriageItself: each axis runs
        // from -64 to 64 inclusive, so 64,0,0 is within and 65,0,0 is not.
        return local != null
                && Math.abs(local.getX()) <= REACH
                && Math.abs(local.getY()) <= REACH
                && Math.abs(local.getZ()) <= REACH;
    }

    /**
     * {@code -Dctf.noBuiltControls=true}: a control panel that Create has no copy of is only added to the copy
     * when it touches a block the copy already has.
     */
    public static final boolean NO_BUILT_CONTROLS = Boolean.getBoolean("ctf.noBuiltControls");

    /** {@code -Dctf.noSidewaysControlsGuard=true}: let a sideways control panel into Create's copy. */
    public static final boolean NO_SIDEWAYS_CONTROLS_GUARD = Boolean.getBoolean("ctf.noSidewaysControlsGuard");

    /**
     * Is this a control panel on a carriage that faces across the carriage's assembly direction rather than
     * along it?
     */
    public static boolean sidewaysControls(Contraption contraption, BlockState state) {
        // Anything but a control panel with a FACING property on a carriage contraption is never
        // sideways.
        if (state == null || !(state.getBlock() instanceof ControlsBlock)
                || !state.hasProperty(ControlsBlock.FACING)
                || !(contraption instanceof CarriageContraption carriage)) {
            return false;
        }
        Direction along = carriage.getAssemblyDirection();
        if (along == null) return false;
        // Example: on a carriage assembled facing north, controls facing east lie on the X axis
        // against Z, so they are sideways. Controls facing south share the Z axis and are not.
        return state.getValue(ControlsBlock.FACING).getAxis() != along.getAxis();
    }

    /** Forgets which lines were already logged and resets the counters. */
    public static void clear() {
        TOLD_ABOUT_SEATS.clear();
        TOLD_ABOUT_ACTORS.clear();
        toldAboutBreaking = 0;
        refreshed = 0;
    }

    /**
     * Logs, once until the next {@link #clear}, that a machine on the train was about to break the train's own
     * block.
     */
    public static void sayOnceAboutBreakingOwnTrain(BlockState state, BlockPos pos) {
        // The counter rises on every call, but only the call that finds it at zero logs. clear
        // sets it back to zero.
        if (toldAboutBreaking++ == 0) TrainFunctionality.LOG.info(
                "[CTF] a {} on the train was about to break the train's own block at {}, which is what the carriage is made of: left alone (said once)",
                state == null ? "machine" : state.getBlock().getDescriptionId(), pos.toShortString());
    }
    private static int toldAboutBreaking = 0;

    /**
     * What is on a carriage's own block.
     *
     * @param carriage the carriage
     * @param local    the position on the carriage ({@code 0,0,0} is its plot origin)
     * @return Create's copy of the block there, brought in line with the plot when the two differ;
     *         {@code null} when the block is gone (and it is then dropped from Create's copy), when Create has
     *         no copy and nothing is built for it, or when the carriage has no contraption. When the plot
     *         cannot be read (no link, out of reach, not loaded, void air) Create's copy is returned as it is.
     */
    public static StructureTemplate.StructureBlockInfo matchTheRealBlock(
            AbstractContraptionEntity carriage, BlockPos local) {
        Contraption contraption = carriage.getContraption();
        if (contraption == null) return null;
        // This is read before the early returns, so every way out that cannot consult the plot
        // hands back Create's copy unchanged.
        StructureTemplate.StructureBlockInfo known = contraption.getBlocks().get(local);
        if (OFF) return known;
        BlockPos plot = plotOriginOf(carriage);
        Level level = carriage.level();
        if (plot == null || level == null) return known; // nothing to consult the plot through
        // beyond the carriage's bounds there is no truth to consult
        if (Math.abs(local.getX()) > REACH || Math.abs(local.getY()) > REACH
                || Math.abs(local.getZ()) > REACH) return known;
        // An unloaded position or void air says nothing about the block, so it must not be taken
        // as air and drop the block from the copy.
        if (!canSee(level, plot.offset(local)))
            return known;
        BlockState real = level.getBlockState(plot.offset(local));
        // Only the block type is compared. A copy whose state properties differ from the plot,
        // such as another facing, is kept as it was.
        if (known != null && real.is(known.state().getBlock())) return known; // same kind: shown as it was
        // with no copy, only a control panel is built - and with NO_BUILT_CONTROLS only one touching the carriage
        if (known == null && (!(real.getBlock() instanceof ControlsBlock) || (NO_BUILT_CONTROLS && !touchesTheCarriage(contraption, local)))) return null;
        // A sideways panel is never written into the copy. An existing copy at that position is
        // returned unchanged.
        if (!NO_SIDEWAYS_CONTROLS_GUARD && sidewaysControls(contraption, real))
        {
            return known;
        }
        // This counts removals as well as replacements.
        refreshed++;
        if (real.isAir())
            {
            // the block is gone: drop it from Create's copy
            contraption.getBlocks().remove(local);
            // The interactor entry goes with the block, so the interactors map keeps no position
            // the copy no longer has.
            contraption.getInteractors().remove(local);
            TrainFunctionality.LOG.info("[CTF] carriage copy: {} was taken off the train at {}, so Create's copy of the carriage no longer has anything there", known == null ? "a block" : known.state().getBlock().getDescriptionId(), local.toShortString());
            return null;
            } 
        StructureTemplate.StructureBlockInfo now =
                new StructureTemplate.StructureBlockInfo(local, real, null);
        contraption.getBlocks().put(local, now);
        // bring the interactor too
        MovingInteractionBehaviour behaviour =
                MovingInteractionBehaviour.REGISTRY.get(real.getBlock());
        // An entry left from the old block is removed when the new block has no registered
        // behaviour, keeping blocks and interactors in step.
        if (behaviour == null) contraption.getInteractors().remove(local);
        else contraption.getInteractors().put(local, behaviour);
        TrainFunctionality.LOG.info("[CTF] carriage copy: {} at {} is really {} now, so Create's copy follows it (its interaction: {})",
                known == null ? "nothing" : known.state().getBlock().getDescriptionId(), local.toShortString(),
                real.getBlock().getDescriptionId(),
                behaviour == null ? "none" : behaviour.getClass().getSimpleName());
        return now;
    }

    /**
     * Is it still a seat?
     *
     * @return {@code false} when Create has no seat there, or the plot visibly holds something that is not a
     *         seat; {@code true} when the plot still holds a seat, or when the plot cannot be read (no link,
     *         out of reach, not loaded, void air), where "I don't know" must not become "no seat".
     */
    public static boolean seatIsStillThere(AbstractContraptionEntity carriage, BlockPos local) {
        Contraption contraption = carriage.getContraption();
        // A seat Create never had is never added here. This only ever narrows Create's seats.
        if (contraption == null || !contraption.getSeats().contains(local)) return false;
        if (OFF) return true;
        BlockPos plot = plotOriginOf(carriage);
        Level level = carriage.level();
        if (plot == null || level == null) return true;
        if (Math.abs(local.getX()) > REACH || Math.abs(local.getY()) > REACH
                || Math.abs(local.getZ()) > REACH) return true; // outside the carriage's bounds
        if (!canSee(level, plot.offset(local))) return true;
        BlockState real = level.getBlockState(plot.offset(local));
        if (AllTags.AllBlockTags.SEATS.matches(real)) return true;
        // This logs once per position until clear, not on every click.
        if (TOLD_ABOUT_SEATS.add(local))
            TrainFunctionality.LOG.info("[CTF] carriage copy: the seat Create has at {} is really {} now, so a click there is not a seat any more",
                    local.toShortString(), real.getBlock().getDescriptionId());
        return false;
    }
    private static final Set<BlockPos> TOLD_ABOUT_SEATS = ConcurrentHashMap.newKeySet();

    /**
     * Can this plot position be trusted either way?
     *
     * <p>Only when it is loaded and, unless {@link #NO_VOID_AIR_GUARD} is set, does not hold
     * {@code minecraft:void_air}.
     */
    private static boolean canSee(Level level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        return NO_VOID_AIR_GUARD || !level.getBlockState(pos).is(Blocks.VOID_AIR);
    }

    /** {@code -Dctf.noVoidAirGuard=true} reads void air on the plot like any other block. */
    private static final boolean NO_VOID_AIR_GUARD = Boolean.getBoolean("ctf.noVoidAirGuard");

    /**
     * Is the block Create believes acts from a carriage position still what stands there?
     *
     * @param carriage the carriage
     * @param local    the position Create believes it acts from
     * @param expected the block Create built the actor for
     * @return {@code false} when the plot visibly holds something else, or the plot's block stands down;
     *         {@code true} when the plot agrees, and whenever the plot cannot be read
     */
    public static boolean actorIsStillThere(AbstractContraptionEntity carriage, BlockPos local, Block expected) {
        if (OFF || local == null || expected == null) return true;
        Contraption contraption = carriage.getContraption();
        if (contraption == null) return true;
        StructureTemplate.StructureBlockInfo known = contraption.getBlocks().get(local);
        // The plot is only consulted while the copy still names the expected block.
        if (known == null || !known.state().is(expected)) return true; // Create's copy no longer names this block; not our question
        BlockPos plot = plotOriginOf(carriage);
        Level level = carriage.level();
        if (plot == null || level == null) return true;
        if (Math.abs(local.getX()) > REACH || Math.abs(local.getY()) > REACH || Math.abs(local.getZ()) > REACH) return true;
        if (!canSee(level, plot.offset(local))) return true;
        BlockState real = level.getBlockState(plot.offset(local));
        if (real.is(expected))
        {
            // The same block on the plot still acts, unless PlotSophisticated.copyStandsDown
            // reports true for that plot position.
            return !PlotSophisticated.copyStandsDown(level, plot.offset(local));
        }
        // immutable() stops a mutable position from changing a key already stored in the set.
        if (TOLD_ABOUT_ACTORS.add(local.immutable())) TrainFunctionality.LOG.info(
                "[CTF] carriage copy: the {} Create runs at {} was taken off the train (the plot holds {} at {}), so it stops acting on the world",
                expected.getDescriptionId(), local.toShortString(), real.getBlock().getDescriptionId(), plot.offset(local).toShortString());
        return false;
    }
    private static final Set<BlockPos> TOLD_ABOUT_ACTORS = ConcurrentHashMap.newKeySet();

    /**
     * Is {@code target} a block of the train itself, that is, within {@link #REACH} of the carriage's plot
     * origin on every axis?
     *
     * <p>{@code -Dctf.noOwnTrainGuard=true} makes this always answer false.
     */
    public static boolean isTheCarriageItself(AbstractContraptionEntity carriage, BlockPos target) {
        if (NO_OWN_TRAIN_GUARD || carriage == null || target == null) return false;
        BlockPos plot = plotOriginOf(carriage);
        if (plot == null) return false;
        // Example: plot origin 1000,64,1000 and target 1010,70,990 give local 10,6,-10, which is
        // within reach on every axis.
        BlockPos local = target.subtract(plot);
        return Math.abs(local.getX()) <= REACH
                && Math.abs(local.getY()) <= REACH
                && Math.abs(local.getZ()) <= REACH;
    }

    private static boolean touchesTheCarriage(Contraption contraption, BlockPos local) {
        for (Direction side : Direction.values())
            if (contraption.getBlocks().containsKey(local.relative(side))) return true;
        return false;
    }

    /** The plot a carriage was cut out of. Server side: the link. Client side: what was announced. */
    private static BlockPos plotOriginOf(AbstractContraptionEntity carriage) {
        // Client entries are keyed by entity id and server links by UUID. A client carriage that
        // was never announced yields null.
        if (carriage.level() != null && carriage.level().isClientSide) return ClientLinks.plotOriginOf(carriage.getId());
        SubLevelLinks.Link link = SubLevelLinks.linkFor(carriage.getUUID());
        return link == null ? null : link.plotOrigin;
    }
}
