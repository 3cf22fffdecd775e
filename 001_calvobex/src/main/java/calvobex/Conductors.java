package calvobex;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.behaviour.interaction.ConductorBlockInteractionBehavior;
import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.Iterate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Carriages whose TRAIN CONDUCTORS are standing on their sub-level.
 *
 * <p>Create answers which ends of a carriage have a conductor facing train controls from its own copy of the
 * carriage. This reads the real blocks on each linked carriage's plot the same way and adds what it finds
 * there: it only ever adds a {@code true} to Create's answer, never takes one away.
 */
public final class Conductors {

    private Conductors() {}

    /** {@code -Dctf.noSubLevelConductors=true} turns this off: conductors on a sub-level are not counted. */
    private static final boolean OFF = Boolean.getBoolean("ctf.noSubLevelConductors");

    /**
     * What was found on ONE carriage's plot: a conductor facing controls towards the assembly direction
     * (forward) and away from it (backward).
     */
    private record Answer(boolean forward, boolean backward) {}
    private static final Map<UUID, Answer> ANSWERS = new ConcurrentHashMap<>();

    /** How many carriages had a conductor on their sub-level at the last look. */
    public static int found = 0;

    /** Forgets every answer and resets the count. */
    public static void clear() { ANSWERS.clear(); found = 0; }

    /** How many ticks pass between looks. */
    private static final int LOOK_EVERY = 20;

    /** Every {@link #LOOK_EVERY} ticks, looks at each linked carriage's plot for conductors. */
    public static void tick(ServerLevel level) {
        // Runs only when game time is a multiple of 20, which is once a second at the normal 20
        // ticks per second.
        if (OFF || level.getGameTime() % LOOK_EVERY != 0) return;
        int carrying = 0;
        Set<UUID> stillLinked = new HashSet<>();
        for (SubLevelLinks.Link link : SubLevelLinks.links()) {
            // The id is recorded before the entity checks, so a linked carriage whose entity is
            // absent, removed or in another level keeps its last answer.
            stillLinked.add(link.entityId);
            Entity found = level.getEntity(link.entityId);
            if (!(found instanceof AbstractContraptionEntity carriage)
                    || found.isRemoved()
                    || !(carriage.getContraption() instanceof CarriageContraption contraption)
                    || carriage.level() != level) continue;
            Answer answer = look(level, link, contraption);
            if (answer == null) continue; // the plot cannot be read now: keep the last answer
            // An all-false answer is removed rather than stored, so ANSWERS only holds carriages
            // that add something and found counts only those.
            if (!answer.forward() && !answer.backward()) { ANSWERS.remove(link.entityId); continue; } // nothing to add
            // put returns null only for a new entry, so this logs when a carriage starts counting,
            // not on every look.
            if (ANSWERS.put(link.entityId, answer) == null) TrainFunctionality.LOG.info(
                    "[CTF] conductors: a conductor built on the sub-level of carriage {} now counts for Create (at the front: {}, at the back: {})",
                    link.entityId, answer.forward, answer.backward);
            carrying++;
        }
        // forget carriages that are no longer linked
        ANSWERS.keySet().removeIf(id -> !stillLinked.contains(id));
        found = carrying;
    }

    /**
     * Create's answer, plus what is standing on the sub-level. Only ever a {@code true} is added.
     */
    public static Couple<Boolean> alsoOnTheSubLevel(CarriageContraptionEntity entity,
                                                    Couple<Boolean> createsAnswer) {
        if (OFF || createsAnswer == null) return createsAnswer;
        Answer answer = ANSWERS.get(entity.getUUID());
        if (answer == null) return createsAnswer;
        // Create's couple is changed in place and returned. First is the forward end and second
        // the backward end. A true from Create is never turned false.
        if (answer.forward) createsAnswer.setFirst(true);
        if (answer.backward) createsAnswer.setSecond(true);
        return createsAnswer;
    }

    /**
     * What is on this carriage's plot at the positions of Create's copy: a valid conductor with train controls
     * next to it along the assembly axis, facing it.
     *
     * @return {@code null} when a position is not loaded or holds void air
     */
    private static Answer look(ServerLevel level, SubLevelLinks.Link link, CarriageContraption contraption) {
        Direction assembly = contraption.getAssemblyDirection();
        boolean forward = false, backward = false;
        // Only positions in Create's copy are read. A conductor placed where the copy has nothing
        // is not seen.
        for (BlockPos local : contraption.getBlocks().keySet()) {
            BlockPos at = link.plotOrigin.offset(local);
            // not loaded yet, or cut: no answer rather than "no conductors"
            if (!level.isLoaded(at)) return null;
            BlockState real = level.getBlockState(at);
            if (real.is(Blocks.VOID_AIR)) return null;
            if (!isConductor(real)) continue;
            // Both directions along the assembly axis are checked, so one conductor can count for
            // both ends.
            for (Direction towards : Iterate.directionsInAxis(assembly.getAxis())) {
                if (controlsFace(level, link, local.relative(towards), towards)) {
                    if (towards == assembly) forward = true; else backward = true;
                }
            }
        }
        return new Answer(forward, backward);
    }

    /** Is this block a valid conductor, by Create's own {@code ConductorBlockInteractionBehavior}? */
    private static boolean isConductor(BlockState state) {
        return MovingInteractionBehaviour.REGISTRY.get(state.getBlock())
                instanceof ConductorBlockInteractionBehavior conductor
                && conductor.isValidConductor(state);
    }

    /** Are there train controls at this position, facing back against {@code towards}? */
    private static boolean controlsFace(ServerLevel level, SubLevelLinks.Link link, BlockPos local, Direction towards) {
        BlockState state = level.getBlockState(link.plotOrigin.offset(local));
        // has() is checked first, so FACING is only read on a block that has it. The controls must
        // face back at the conductor: controls on the conductor's north side must face south.
        return AllBlocks.TRAIN_CONTROLS.has(state) && state.getValue(ControlsBlock.FACING) == towards.getOpposite();
    }
}
