/*
 * Checks what keeps a converted train intact by posting NeoForge events and calling the guards
 * directly, with each test starting a server on the shared, once-joined Host. The converted helper
 * turns a test carriage into a link, and the tests read the link's plot origin, sub-level id and
 * entity id. They then check cancellation flags, the filtered blast list, block states, command
 * output and counters kept by SubLevelSplits and Failsafe. One test lowers the static LinkRegistry
 * timings and restores them in a finally block, because statics outlive a single test in this JVM.
 */
package calvobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** What keeps a buildable train whole: the break, blast and fire guards, the split watcher, the failsafe; and the wrench. */
class GuardsTest {

    /**
     * Builds a carriage at anchor and runs one tick, since conversion happens in the level tick's
     * stages. It then looks the link up by the carriage's UUID.
     */
    static SubLevelLinks.Link converted(Host host, BlockPos anchor) {
        Host.TestCarriage carriage = host.carriage(anchor);
        host.tick(1);
        return SubLevelLinks.linkFor(carriage.getUUID());
    }

    @Test
    void aBogeyOrTheLastWeightOfATrainCannotBeBrokenAndABlastSparesTheTrain() {
        Host host = Host.join(Dist.DEDICATED_SERVER).startServer();
        SubLevelLinks.Link link = converted(host, new BlockPos(0, 64, 0));
        ServerPlayer player = host.player(new BlockPos(3, 64, 3));
        // Host.carriage puts the bogey at the contraption's local zero, and the link's plot origin
        // is where that block lands. So this position is the bogey on the plot.
        BlockPos bogey = link.plotOrigin;

        BlockEvent.BreakEvent breakBogey = new BlockEvent.BreakEvent(host.level, bogey, host.level.getBlockState(bogey), player);
        NeoForge.EVENT_BUS.post(breakBogey);
        assertTrue(breakBogey.isCanceled());
        // The player is created fresh above, so index 0 is the first message this refusal sent.
        assertTrue(player.messages.get(0).getString().startsWith("refused: a bogey cannot be broken off an assembled train"));

        // A plank may go while the train keeps enough weight; the last weight may not.
        ServerSubLevel sub = SubLevelContainer.getContainer(host.level).getSubLevel(link.subLevelId);
        // The same plank break is allowed at mass 4 and refused at mass 1. The guard therefore
        // reads the sub-level's mass tracker at the moment each event is posted.
        sub.getMassTracker().set(4, new Vector3d());
        BlockPos plank = bogey.above();
        BlockEvent.BreakEvent breakPlank = new BlockEvent.BreakEvent(host.level, plank, host.level.getBlockState(plank), player);
        NeoForge.EVENT_BUS.post(breakPlank);
        assertFalse(breakPlank.isCanceled());
        sub.getMassTracker().set(1, new Vector3d());
        // A new event is posted so the earlier, uncancelled result plays no part.
        BlockEvent.BreakEvent last = new BlockEvent.BreakEvent(host.level, plank, host.level.getBlockState(plank), player);
        NeoForge.EVENT_BUS.post(last);
        assertTrue(last.isCanceled());

        // A blast keeps its world blocks and loses the plot's.
        ExplosionEvent.Detonate blast = new ExplosionEvent.Detonate(host.level,
                new Explosion(host.level, null, 0, 64, 0, 4), List.of());
        // The explosion starts with an empty list; the three positions are added afterwards, so
        // the guard sees one world block and two plot blocks.
        BlockPos world = new BlockPos(1, 64, 1);
        blast.getAffectedBlocks().addAll(List.of(world, plank, bogey));
        NeoForge.EVENT_BUS.post(blast);
        // Only plot positions are dropped; the world position survives with its order intact.
        assertEquals(List.of(world), blast.getAffectedBlocks());

        // A fire on the plot is put out; one in the world is left.
        host.level.setBlock(plank.above(3), new FireBlock(BlockBehaviour.Properties.of()).defaultBlockState(), 3);
        assertNotNull(FireGuard.putOut(host.level, plank.above(3)));
        assertTrue(host.level.getBlockState(plank.above(3)).isAir());
        // A position off any plot gives null, which tells the caller nothing was put out.
        assertNull(FireGuard.putOut(host.level, world));

        // The public API answers for blocks on the train and not for the world.
        assertEquals(link.entityId, calvobex.api.BuildableTrains.carriageOf(host.level, plank));
        assertFalse(calvobex.api.BuildableTrains.isOnATrain(host.level, world));
        Vec3 seen = calvobex.api.BuildableTrains.positionOf(host.level, plank);
        // Worked example: the anchor is (0, 64, 0) and the carriage stands at (0.5, 64, 0.5). The
        // plank is one block up, and its centre adds 0.5, giving (0.5, 65.5, 0.5).
        assertTrue(seen.distanceTo(new Vec3(0.5, 65.5, 0.5)) < 1.0e-6, "the plank is seen above the carriage's anchor: " + seen);
    }

    @Test
    void whenABuildComesApartTheTrainFollowsTheHalfWithTheWheels() {
        Host host = Host.join(Dist.DEDICATED_SERVER).startServer();
        SubLevelLinks.Link link = converted(host, new BlockPos(50, 64, 0));
        BlockPos oldOrigin = link.plotOrigin;

        // Sable tells of the split, then moves the bogey's side into a sub-level of its own.
        SubLevelHeatMapManager.split(host.level, new BoundingBox3i(0, 0, 0, 0, 0, 0), List.of(oldOrigin));
        ServerSubLevel wheels = SubLevelContainer.getContainer(host.level).allocateNewSubLevel(new Pose3d());
        BlockPos newOrigin = wheels.getPlot().getCenterBlock();
        host.level.setBlock(newOrigin, host.level.getBlockState(oldOrigin), 3);
        host.level.removeBlock(oldOrigin, false);

        // One tick lets the split watcher find the bogey in its new sub-level and rebind the
        // carriage's link to it.
        host.tick(1);
        SubLevelLinks.Link now = SubLevelLinks.linkFor(link.entityId);
        assertEquals(wheels.getUniqueId(), now.subLevelId);
        assertEquals(newOrigin, now.plotOrigin);
        assertEquals(1, SubLevelSplits.rebinds());
        // The half without wheels is still remembered as the mod's, though no link points at it
        // now.
        assertTrue(SubLevelLinks.isOursEvenIfOrphaned(host.level, link.subLevelId), "the other half stays ours, to be recovered");

        // Past a sweep the other half is still there, a player's build: listed as stranded and recovered.
        host.tick(LinkRegistry.graceTicks + LinkRegistry.sweepIntervalTicks);
        ServerSubLevel other = SubLevelContainer.getContainer(host.level).getSubLevel(link.subLevelId);
        assertNotNull(other, "the half left behind is not swept as a duplicate");
        assertTrue(host.run("/ctf stranded", null).get(1).contains(link.subLevelId.toString()));
        ServerPlayer player = host.player(new BlockPos(50, 64, 30));
        assertTrue(host.run("/ctf recover " + link.subLevelId, player).get(0).startsWith("recovered"));
        // Recovering the piece removes its sub-level.
        assertTrue(other.isRemoved());
    }

    @Test
    void aSplitInAnotherDimensionClaimsNoSubLevelHere() {
        Host host = Host.join(Dist.DEDICATED_SERVER).startServer();
        // A sub-level in the overworld that the mod never claimed, per the assertion below.
        ServerSubLevel foreign = CommandsTest.piece(host, false);
        ServerLevel nether = host.server.getLevel(Level.NETHER);
        ServerSubLevel ours = SubLevelContainer.getContainer(nether).allocateNewSubLevel(new Pose3d());
        nether.setBlock(ours.getPlot().getCenterBlock(), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        // The claim and the split both happen in the Nether. Only the overworld sub-level is
        // checked afterwards, so a split in one level must not claim sub-levels in another.
        SubLevelLinks.rememberOurs(nether, ours.getUniqueId());
        SubLevelHeatMapManager.split(nether, new BoundingBox3i(0, 0, 0, 0, 0, 0), List.of(ours.getPlot().getCenterBlock()));
        host.tick(1);
        assertFalse(SubLevelLinks.isOursEvenIfOrphaned(host.level, foreign.getUniqueId()), "another mod's sub-level stays another mod's");
    }

    @Test
    void theSweepRemovesASubLevelWhoseTrainIsGoneAndKeepsOneWhoseCarriageIsOnlyAway() {
        Host host = Host.join(Dist.DEDICATED_SERVER).startServer();
        // Grace and interval of one tick let a sweep happen within the two ticks below. The
        // finally block puts back 100 for later tests.
        LinkRegistry.graceTicks = 1;
        LinkRegistry.sweepIntervalTicks = 1;
        try {
            Host.TestCarriage away = host.carriage(new BlockPos(0, 64, 100));
            Host.TestCarriage gone = host.carriage(new BlockPos(0, 64, 120));
            host.tick(1);
            java.util.UUID awaySub = SubLevelLinks.linkFor(away.getUUID()).subLevelId;
            java.util.UUID goneSub = SubLevelLinks.linkFor(gone.getUUID()).subLevelId;
            // Both carriage entities go, but only the second train is taken out of Create's train
            // map. What separates the two outcomes is whether the train still exists.
            away.discard();
            gone.discard();
            com.simibubi.create.Create.RAILWAYS.trains.remove(gone.getCarriage().train.id);
            // Two ticks cover the one-tick grace and one one-tick sweep interval.
            host.tick(2);
            assertNull(SubLevelContainer.getContainer(host.level).getSubLevel(goneSub), "no train and no carriage: removed");
            assertFalse(LinkRegistry.isClaimed(host.level, goneSub));
            assertNotNull(SubLevelContainer.getContainer(host.level).getSubLevel(awaySub), "its train still runs: kept");
            assertTrue(LinkRegistry.isClaimed(host.level, awaySub));
        } finally {
            LinkRegistry.graceTicks = 100;
            LinkRegistry.sweepIntervalTicks = 100;
        }
    }

    @Test
    void aStageThatThrowsIsRecordedAndTheStagesAfterItStillRun() {
        Host host = Host.join(Dist.DEDICATED_SERVER).startServer();
        Host.TestCarriage carriage = host.carriage(new BlockPos(0, 64, 80));
        // The sweep counter is read first, because it keeps counting across tests.
        int sweeps = Failsafe.sweeps();
        // Makes the failsafe throw inside the auto-convert stage on the next tick.
        Failsafe.injectAt = Failsafe.Stage.AUTO_CONVERT;
        host.tick(1);
        assertEquals(1, Failsafe.caught(Failsafe.Stage.AUTO_CONVERT));
        // The count rises by three, which the test takes as every level's sweep finishing despite
        // the throw.
        assertEquals(sweeps + 3, Failsafe.sweeps(), "every level's sweep ran to the end");
        assertNull(SubLevelLinks.linkFor(carriage.getUUID()), "the throwing stage was skipped this tick");
        // The carriage converts on this tick, so the injected throw lasted one tick only.
        host.tick(1);
        assertNotNull(SubLevelLinks.linkFor(carriage.getUUID()), "and runs again the next");
    }

    @Test
    void theWrenchPicksUpAStrandedPieceAndPutsItDownWhereItIsPointed() {
        Host host = Host.join(Dist.DEDICATED_SERVER).startServer();
        ServerSubLevel piece = CommandsTest.piece(host, true);
        // The block above the piece's plot centre is clicked, not the bogey.
        BlockPos plank = piece.getPlot().getCenterBlock().above();
        ServerPlayer player = host.player(new BlockPos(0, 64, 40));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllItems.WRENCH.get()));

        // A wrench click on a stranded piece is cancelled and picks the piece up, reporting its
        // block count.
        PlayerInteractEvent.RightClickBlock pick = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, plank, Direction.UP);
        NeoForge.EVENT_BUS.post(pick);
        assertTrue(pick.isCanceled());
        assertTrue(player.messages.get(0).getString().startsWith("Picked up a stranded piece of a train: 2 block(s) including a bogey"));

        // The ground is at y 63 and clicked on its top face; the piece is put down relative to
        // this click.
        BlockPos ground = new BlockPos(10, 63, 40);
        PlayerInteractEvent.RightClickBlock put = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, ground, Direction.UP);
        NeoForge.EVENT_BUS.post(put);
        assertTrue(put.isCanceled());
        // The clicked block (the plank) lands on top of the clicked ground, the bogey under it.
        assertTrue(host.level.getBlockState(ground.above()).is(Blocks.OAK_PLANKS));
        // The bogey takes the clicked ground position itself, keeping the one-block step between
        // bogey and plank.
        assertTrue(AllBlocks.SMALL_BOGEY.has(host.level.getBlockState(ground)));
        assertTrue(piece.isRemoved());

        // Without a wrench, or on a live train, a click is left alone.
        SubLevelLinks.Link link = converted(host, new BlockPos(0, 64, 60));
        PlayerInteractEvent.RightClickBlock onTrain = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, link.plotOrigin, Direction.UP);
        NeoForge.EVENT_BUS.post(onTrain);
        // Even with a wrench in hand, a click on a linked train's plot is not cancelled.
        assertFalse(onTrain.isCanceled());
    }
}
