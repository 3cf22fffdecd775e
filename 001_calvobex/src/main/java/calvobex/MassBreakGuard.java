package calvobex;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * REQUIREMENT: breaking a carriage's own blocks must not be able to destroy the whole carriage.
 *
 * <p>Three guards live here:
 * <ul>
 *   <li>a break that would leave one of our trains' sub-levels with no mass, or with only one
 *       mass-bearing block, is refused;</li>
 *   <li>a bogey on an assembled train is not allowed to be broken off;</li>
 *   <li>an explosion's blast list has every position inside one of our trains' plots taken out
 *       of it.</li>
 * </ul>
 *
 * <p>A refusal tells the breaking player why, and points at the one way out: take the train apart
 * at a station, where the blocks come back.
 */
public final class MassBreakGuard {

    /** -Dctf.noMassBreakGuard=true to allow breaking a carriage's whole build out from under it. */
    private static final boolean OFF = Boolean.getBoolean("ctf.noMassBreakGuard");

    /** How many refusals have been made this session, for limiting the log. */
    private static int told = 0;

    /**
     * Holds only static state and static handlers, so it is never instantiated.
     */
    private MassBreakGuard() {}

    /** Cancels a break that {@link #refuse} has a reason against. */
    static void onBreak(final BlockEvent.BreakEvent event) {
        // An event another handler already cancelled is left alone and does not count towards the
        // log limit.
        if (event.isCanceled()) return;
        // The checks below need a ServerLevel, so client-side breaks always pass through.
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        final String refused = refuse(level, event.getPos(), event.getState());
        if (refused == null) return;

        // Cancelling is what keeps the block in place. The message and log lines below only report
        // it.
        event.setCanceled(true);

        // Tell the breaking player why the block stayed.
        if (event.getPlayer() instanceof ServerPlayer player)
            player.displayClientMessage(Component.literal(refused).withStyle(ChatFormatting.RED), false);

        // The first twenty refusals are logged, then one note that the guard goes quiet.
        if (told < 20) TrainFunctionality.LOG.info("[CTF] {}", refused);
        else if (told == 20) TrainFunctionality.LOG.info("[CTF] that is {} refused break(s) this session, so this guard will stop saying so - something is retrying, most likely a deployer aimed at a carriage's last block. It is still refusing them. A deployer gets no in-game message because a fake player cannot be sent one, so this line is the only notice there will be. Control: -Dctf.noMassBreakGuard=true.", told);
        // The counter keeps rising after 20, so the quiet note is written exactly once and every
        // later refusal is silent.
        told++;
    }

    /** -Dctf.noExplosionGuard=true to let a blast open its target's hull - and its contents. */
    private static final boolean NO_EXPLOSION_GUARD = Boolean.getBoolean("ctf.noExplosionGuard");

    private static int toldBlast = 0;

    /**
     * Takes every position that Sable places inside one of our trains (orphaned ones included) out
     * of a detonation's affected-block list, so the blast cannot delete a carriage's blocks. If
     * Sable cannot be asked, the rest of the list is left alone; if the list cannot be edited, a
     * warning is logged.
     */
    static void onExplosion(final ExplosionEvent.Detonate event) {
        // With the guard off, no lookup is made at all.
        if (NO_EXPLOSION_GUARD) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        final List<BlockPos> blast = event.getAffectedBlocks();
        if (blast.isEmpty()) return;

        int spared = 0;
        try {
            // An explicit iterator is needed so entries can be removed while walking. Calling the
            // list's own remove inside a for-each would throw ConcurrentModificationException.
            final Iterator<BlockPos> it = blast.iterator();
            while (it.hasNext()) {
                final BlockPos at = it.next();
                final SubLevel containing;
                try {
                    containing = Sable.HELPER.getContaining(level, at);
                } catch (final RuntimeException | LinkageError e) {
                    // Positions already taken out stay out. The rest of the list keeps its blocks,
                    // and nothing is logged for this blast.
                    return;
                }
                // A position outside any sub-level, or in one that has been removed, is not a
                // train's, so it stays in the blast.
                if (containing == null) continue;
                if (containing.isRemoved()) continue;
                // Only positions inside one of our trains are spared.
                if (!SubLevelLinks.isOursEvenIfOrphaned(level, containing.getUniqueId())) continue;

                // On a list that cannot be edited, this first removal throws, so nothing has been
                // taken out when the catch below runs.
                it.remove();
                spared++;
            }
        } catch (final UnsupportedOperationException e) {
            // A fixed list cannot be edited; say so rather than fail silently.
            TrainFunctionality.LOG.warn("[CTF] a blast's affected-block list could not be edited ({}), so a buildable train's blocks in it will be destroyed. Please report this with your mod list.", e.toString());
            return;
        }
        // Because of short-circuit evaluation, toldBlast only grows when something was spared.
        // Blasts that touch no train never use up the ten log lines.
        if (spared > 0 && toldBlast++ < 10) TrainFunctionality.LOG.info("[CTF] took {} plot position(s) out of an explosion's blast list (positions, not blocks: the lookup is plot-cell granular, so the air around the carriage is in there too). They are real blocks living in a plot, and a blast reaches them - Sable rewrites the explosion ray into plot coordinates - so without this they would simply be deleted, on any carriage, and the disassembly sync-back would drop them from the train's copy as well. Control: -Dctf.noExplosionGuard=true.", spared);
    }

    /** A reason to refuse this destruction, or null to let it through. */
    public static String refuse(final ServerLevel level, final BlockPos pos, final BlockState state) {
        // The bogey check runs first, so its message wins when both checks would refuse.
        final String bogey = refuseBogey(level, pos, state);
        return bogey != null ? bogey : refuseByMass(level, pos, state);
    }

    /** -Dctf.noBogeyBreakGuard=true to allow breaking a bogey off an assembled train. */
    static final boolean NO_BOGEY_GUARD = Boolean.getBoolean("ctf.noBogeyBreakGuard");

    /**
     * Refuses breaking a bogey inside a sub-level that is one of our trains, or that a link still
     * claims.
     */
    static String refuseBogey(final ServerLevel level, final BlockPos pos, final BlockState state) {
        // This switch is separate from OFF. Turning off the mass guard still leaves bogeys
        // protected.
        if (NO_BOGEY_GUARD) return null;
        // A null state, or any block that is not a bogey, is never refused here.
        if (state == null || !(state.getBlock() instanceof AbstractBogeyBlock)) return null;
        final SubLevel containing;
        try {
            containing = Sable.HELPER.getContaining(level, pos);
        } catch (final RuntimeException | LinkageError e) {
            // If the lookup cannot be made, the break is let through rather than blocked.
            return null;
        }
        if (containing == null || containing.isRemoved()) return null;
        final UUID id = containing.getUniqueId();
        // Our live body, or a sub-level a link still claims - either way the break is refused.
        if (!SubLevelLinks.isOneOfOurTrains(id) && LinkRegistry.claimedBy(level, id) == null) return null;
        return "refused: a bogey cannot be broken off an assembled train - plain Create does not allow it either, and here it would split the build off its wheels and leave it stranded. Take the train apart at a station to change or remove its bogeys.";
    }

    /**
     * Refuses a break inside one of our trains that would leave its sub-level with no mass, or
     * with fewer than two other mass-bearing blocks.
     */
    static String refuseByMass(final ServerLevel level, final BlockPos pos, final BlockState state) {
        // Only the mass clause is switched off here. refuseBogey still applies.
        if (OFF) return null;

        final SubLevel containing;
        try {
            containing = Sable.HELPER.getContaining(level, pos);
        } catch (final RuntimeException | LinkageError e) {
            return null;
        }
        if (containing == null) return null;
        if (containing.isRemoved()) return null;
        // Our bodies only.
        if (!SubLevelLinks.isOneOfOurTrains(containing.getUniqueId())) return null;
        // The self mass tracker is only reachable on a ServerSubLevel.
        if (!(containing instanceof ServerSubLevel server)) return null;

        final MassTracker self;
        final double plotMass;
        final double blockMass;
        try {
            self = server.getSelfMassTracker();
            // Without a tracker there is no mass to compare, so the break passes.
            if (self == null) return null;
            plotMass = self.getMass();
            blockMass = PhysicsBlockPropertyHelper.getMass(level, pos, state);
        } catch (final RuntimeException | LinkageError e) {
            return null;
        }

        // Not matter, therefore not a load-bearing block.
        if (!(blockMass > 0d)) return null;
        // No known plot mass.
        if (!(plotMass > 0d)) return null;

        // What the plot would weigh once this block is gone.
        final double after = plotMass - blockMass;
        // Example: a plot mass of 10 and a block mass of 10 give 0, so the break is refused. Any
        // result at or below zero is refused, including rounding just under zero.
        if (!(after > 0d)) return said(pos, "it is the only block holding this carriage's build up");

        // With fewer than two other mass-bearing blocks, the carriage would hang on a single one.
        // -1 means the count could not be made (or the plot box is past SCAN_CAP), and then only
        // the zero-mass clause above applies.
        final int bearing = massBearingOthers(level, server, pos);
        // Example: the block being broken plus one other mass-bearing block gives bearing 1, so
        // the break is refused. With two others it would pass.
        if (bearing >= 0 && bearing < 2) return said(pos, "it would leave this carriage only one block with any weight, and losing that one is not something this mod can stop");

        return null;
    }

    /** The largest plot bounding box, in positions, that a break scan will walk. */
    private static final int SCAN_CAP = 32_768;

    /**
     * Counts the blocks with mass in the plot's bounding box other than {@code skip}, stopping at
     * two. Returns -1 when the box is unknown, past {@link #SCAN_CAP}, or the walk fails.
     */
    static int massBearingOthers(final ServerLevel level, final ServerSubLevel server, final BlockPos skip) {
        try {
            final BoundingBox3ic box = server.getPlot().getBoundingBox();
            // A box whose max X is below its min X is treated as empty and unknown.
            if (box == null || box.maxX() < box.minX()) return -1;
            // The cast on the first factor makes the whole product long, so a huge box cannot
            // overflow int. Example: 40 by 20 by 50 gives 40000, which is over the cap.
            final long positions = (long) (box.maxX() - box.minX() + 1) * (box.maxY() - box.minY() + 1) * (box.maxZ() - box.minZ() + 1);
            if (positions > SCAN_CAP) {
                TrainFunctionality.LOG.info("[CTF] mass guard: the plot box is {} position(s), past the {} cap - the cascade clause is skipped for this break and only the zero-mass clause applies", positions, SCAN_CAP);
                return -1;
            }
            int found = 0;
            int looked = 0;
            // One mutable position is reused for the whole walk to avoid allocating per cell. It
            // must not be kept past an iteration.
            final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            for (int x = box.minX(); x <= box.maxX(); x++) {
                for (int y = box.minY(); y <= box.maxY(); y++) {
                    for (int z = box.minZ(); z <= box.maxZ(); z++) {
                        at.set(x, y, z);
                        looked++;
                        // skip is the block being broken. equals compares coordinates, so the
                        // mutable position matches it.
                        if (at.equals(skip)) continue;
                        final BlockState st = level.getBlockState(at);
                        // Air is passed over before the comparatively costly mass lookup.
                        if (st.isAir()) continue;
                        if (PhysicsBlockPropertyHelper.getMass(level, at, st) > 0d) {
                            found++;
                            // The caller only asks whether there are fewer than two, so the walk
                            // stops as soon as it finds two.
                            if (found >= 2) {
                                sayIfSlow(looked, positions);
                                return found;
                            }
                        }
                    }
                }
            }
            sayIfSlow(looked, positions);
            return found;
        } catch (final RuntimeException | LinkageError e) {
            // A failed walk reports -1, which leaves only the zero-mass clause in force.
            return -1;
        }
    }

    /** A scan that walked at least 512 positions is logged, at most five times. */
    private static int saidSlow = 0;

    private static void sayIfSlow(final int looked, final long positions) {
        // saidSlow only grows for walks of at least 512 positions, so short walks never use up the
        // five lines.
        if (looked >= 512 && saidSlow++ < 5)
            TrainFunctionality.LOG.info("[CTF] mass guard: a break scan walked {} of {} plot position(s) before it could answer. That runs on every break inside a plot, so if this line is common the scan needs a cheaper answer than walking the box - please report it with the shape of the carriage.", looked, positions);
    }

    private static String said(final BlockPos pos, final String because) {
        return "refused: breaking the block at " + pos.toShortString() + " would destroy this carriage's whole build - " + because + ", and everything built on it would be dropped at the plot where you cannot reach it. Take the train apart at a station first - your blocks come back - then break it.";
    }
}
