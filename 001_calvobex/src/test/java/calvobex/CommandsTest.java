/*
 * Runs /ctf and /traindev on a started dedicated-server host, with null as the console sender or a
 * player placed at a given block, and checks both the lines each command prints and what it does
 * to the level. Pieces are sub-levels allocated directly and given a bogey and a plank; whether a
 * piece is remembered as ours decides if recover needs the confirm form. Each test starts its own
 * host.
 */
package calvobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.StationBlockEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

/** /ctf as the console and as a player, and the developer's /traindev. */
class CommandsTest {

    /** A piece on a plot: a bogey at its origin and a plank above, a sub-level nothing follows. */
    static ServerSubLevel piece(Host host, boolean ours) {
        // A default pose is enough: no train follows the sub-level, so it shows up as stranded.
        ServerSubLevel sub = SubLevelContainer.getContainer(host.level).allocateNewSubLevel(new Pose3d());
        BlockPos origin = sub.getPlot().getCenterBlock();
        // Bogey at the plot centre and plank one above are the two blocks recover later counts and
        // places.
        host.level.setBlock(origin, AllBlocks.SMALL_BOGEY.getDefaultState(), 3);
        host.level.setBlock(origin.above(), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        // Only pieces remembered here count as ours; the rest need recover's confirm form.
        if (ours) SubLevelLinks.rememberOurs(host.level, sub.getUniqueId());
        return sub;
    }

    @Test
    void strandedListsOurPiecesApartFromOthersAndRecoverPutsThemDown() {
        Host host = Host.join(Dist.DEDICATED_SERVER).startServer();
        // With no sub-levels at all the report is a single line.
        assertEquals(List.of("Nothing is stranded: every sub-level in this level has a train following it."),
                host.run("/ctf stranded", null));
        ServerSubLevel ours = piece(host, true);
        ServerSubLevel foreign = piece(host, false);
        List<String> said = host.run("/ctf stranded", null);
        assertTrue(said.get(0).startsWith("1 build(s) in this level have no train following them."));
        assertTrue(said.get(1).contains(ours.getUniqueId() + ""));
        assertTrue(said.get(1).contains("has bogeys"));
        assertTrue(said.get(3).contains("/ctf recover " + foreign.getUniqueId() + " confirm"));

        // The console has nowhere to put a piece; a player does, and a made-up id or a bad one is refused.
        String madeUp = "123e4567-e89b-12d3-a456-426614174000";
        // The console has no position, so recover is refused before the id is looked up: the
        // made-up id gets this reply, not the missing sub-level one.
        assertEquals(List.of("Run this as a player: the blocks are put where you are standing."),
                host.run("/ctf recover " + madeUp, null));
        ServerPlayer player = host.player(new BlockPos(20, 64, 20));
        assertEquals(List.of("refused: there is no loaded sub-level " + madeUp + " in this level"),
                host.run("/ctf recover " + madeUp, player));
        // A string that does not parse as a uuid gets its own message.
        assertTrue(host.run("/ctf recover nonsense", player).get(0).startsWith("That is not a uuid"));

        // Ours goes down at the player, bogey first, and its sub-level is removed.
        assertTrue(host.run("/ctf recover " + ours.getUniqueId(), player).get(0).startsWith("recovered 2 block(s)"));
        // The bogey lands on the player's block (20,64,20) and the plank on (20,65,20), keeping
        // their offsets from the plot centre.
        assertTrue(AllBlocks.SMALL_BOGEY.has(host.level.getBlockState(new BlockPos(20, 64, 20))));
        assertTrue(host.level.getBlockState(new BlockPos(20, 65, 20)).is(Blocks.OAK_PLANKS));
        assertTrue(ours.isRemoved());

        // Another mod's sub-level needs the confirm form.
        player.setPos(40.5, 64, 40.5);
        // The player was moved to empty ground first; without confirm the foreign piece is left
        // where it is.
        assertTrue(host.run("/ctf recover " + foreign.getUniqueId(), player).get(0).contains("not one this mod can vouch for"));
        assertFalse(foreign.isRemoved());
        assertTrue(host.run("/ctf recover " + foreign.getUniqueId() + " confirm", player).get(0).startsWith("recovered"));
        assertTrue(foreign.isRemoved());
    }

    @Test
    void recoverRefusesALiveTrainsPieceAndOneWhoseCarriageIsAway() {
        Host host = Host.join(Dist.DEDICATED_SERVER).startServer();
        // After one tick the test carriage has a link whose sub-level id can be read by its uuid.
        Host.TestCarriage carriage = host.carriage(new BlockPos(0, 64, 0));
        host.tick(1);
        UUID sub = SubLevelLinks.linkFor(carriage.getUUID()).subLevelId;
        ServerPlayer player = host.player(new BlockPos(30, 64, 30));
        // Even the confirm form cannot take a piece whose carriage is loaded and using it.
        assertTrue(host.run("/ctf recover " + sub + " confirm", player).get(0).contains("belongs to a carriage that is using it"));
        carriage.discard();
        host.tick(1);
        // Once the carriage is discarded and a tick passes, the piece is refused for a carriage
        // out of range rather than handed over.
        assertTrue(host.run("/ctf recover " + sub + " confirm", player).get(0).contains("carriage is out of range"));
        assertTrue(host.level.getBlockState(new BlockPos(30, 64, 30)).isAir(), "a refusal moves nothing");
    }

    @Test
    void recoverRefusesAPieceWhoseBlockDataWillNotSave() {
        Host host = Host.join(Dist.DEDICATED_SERVER).startServer();
        ServerSubLevel piece = piece(host, true);
        BlockPos plank = piece.getPlot().getCenterBlock().above();
        // An anonymous block entity whose saveAdditional throws makes the plank's data unsaveable.
        host.level.setBlockEntity(new BlockEntity(null, plank, host.level.getBlockState(plank)) {
            @Override
            protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
                throw new IllegalStateException("will not save");
            }
        });
        ServerPlayer player = host.player(new BlockPos(60, 64, 60));
        // The save failure is reported, and the assertion below shows the piece was not removed.
        assertTrue(host.run("/ctf recover " + piece.getUniqueId(), player).get(0).contains("could not be saved"));
        assertFalse(piece.isRemoved(), "the piece and its data stay where they are");
    }

    @Test
    void traindevConvertsReportsDrivesAndBuildsATestTrain() {
        Host host = Host.join(Dist.DEDICATED_SERVER).startServer();
        ServerPlayer player = host.player(new BlockPos(200, 64, 200));
        // With nothing near the player, convert finds no carriage in its 64-block search and
        // status has no links to show.
        assertEquals(List.of("No train carriage within 64 blocks"), host.run("/traindev convert", player));
        assertEquals(List.of("No links"), host.run("/traindev status", player));

        Host.TestCarriage carriage = host.carriage(new BlockPos(210, 64, 200));
        List<String> converted = host.run("/traindev convert", player);
        assertTrue(converted.get(0).startsWith("Converted carriage into sub-level "), converted.toString());
        // The reply ends with the block count, four for this test carriage.
        assertTrue(converted.get(0).endsWith("with 4 blocks"));
        String status = host.run("/traindev status", player).get(0);
        // A status line begins with the first 8 characters of the carriage's uuid.
        assertTrue(status.startsWith("carriage " + carriage.getUUID().toString().substring(0, 8)), status);

        // drive takes effect on the next tick: the train switches to manual ticking with speed
        // exactly 0.3.
        host.run("/traindev drive 0.3", player);
        host.tick(1);
        Train train = carriage.getCarriage().train;
        assertTrue(train.manualTick);
        assertEquals(0.3, train.speed, 1e-9);
        // stop releases the trains and clears DevSetup's driving flag.
        assertEquals(List.of("Released the trains (they slow down on their own)."), host.run("/traindev stop", player));
        assertFalse(DevSetup.isDriving());
        // A speed of 2 is rejected, and the reply repeats the value.
        assertTrue(host.run("/traindev drive 2", player).get(0).contains("2"), "out of range is refused");

        List<String> setup = host.run("/traindev setup", player);
        assertTrue(setup.get(0).startsWith("Built a track, station and carriage near you"), setup.toString());
        // setup builds around a point 30 blocks toward negative x from the player, one block lower
        // and one further along z: from (200,64,200) that is (170,63,201), and the station sits at
        // DevSetup.stationRel from it.
        BlockPos origin = new BlockPos(200 - 30, 63, 201);
        assertTrue(host.level.getBlockEntity(origin.offset(DevSetup.stationRel())) instanceof StationBlockEntity);
        // Every block of the test level is scanned for the fob block among what setup placed.
        assertTrue(host.level.blocks().values().stream().anyMatch(s -> s.is(StickerContent.STICKER.get())), "the test train carries a fob");
        // Counting before the 100 ticks means any train assembled in that time would show as a
        // difference.
        int trains = Create.RAILWAYS.trains.size();
        host.tick(100);
        assertEquals(trains, Create.RAILWAYS.trains.size(), "the stand-in station assembles nothing, and the wait gives up");
    }
}
