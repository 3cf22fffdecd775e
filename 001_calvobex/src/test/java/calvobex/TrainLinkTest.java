package calvobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.physics.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** A carriage made a sub-level by the tick stages, held on its carriage, and taken apart again. */
class TrainLinkTest {

    @Test
    void aCarriageWithAFobBecomesASubLevelAndComesBackAsBuilt() {
        Host host = Host.join(Dist.DEDICATED_SERVER).startServer();
        BlockPos anchor = new BlockPos(100, 64, 100);
        Host.TestCarriage carriage = host.carriage(anchor);

        // The level tick's stages convert it (AutoConvert, trainHandling = WITH_STICKER).
        host.tick(1);
        SubLevelLinks.Link link = SubLevelLinks.linkFor(carriage.getUUID());
        assertNotNull(link);
        assertEquals(4, link.blockCount);
        assertTrue(TrainLinks.isLinked(carriage));
        assertTrue(LinkRegistry.isClaimed(host.level, link.subLevelId));
        BlockPos origin = link.plotOrigin;
        assertTrue(AllBlocks.SMALL_BOGEY.has(host.level.getBlockState(origin)));
        BlockState fob = host.level.getBlockState(origin.offset(1, 2, 0));
        assertTrue(fob.getValue(StickerBlock.LIT), "the fob lights while its train is a sub-level");

        // The sub-level is held on the carriage: the plot origin's centre is drawn where the carriage has its anchor.
        ServerSubLevel sub = SubLevelContainer.getContainer(host.level).getSubLevel(link.subLevelId);
        assertTrue(SubLevelLinks.poseError(host.level, link) < 1.0e-6);
        carriage.setPos(carriage.getX() + 3, carriage.getY(), carriage.getZ());
        carriage.yaw = 90;
        NeoForge.EVENT_BUS.post(new ForgeSablePostPhysicsTickEvent(new SubLevelPhysicsSystem(host.level)));
        assertTrue(SubLevelLinks.poseError(host.level, link) < 1.0e-6, "the pose is held after a physics tick");
        Vector3d top = sub.logicalPose().transformPosition(new Vector3d(origin.getX() + 1.5, origin.getY() + 1.5, origin.getZ() + 0.5), new Vector3d());
        Vec3 wanted = carriage.toGlobalVector(new Vec3(1.5, 1.5, 0.5), 1.0F);
        assertTrue(top.distance(wanted.x, wanted.y, wanted.z) < 1.0e-6, "a turned carriage turns its plot with it");
        carriage.setPos(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5);
        carriage.yaw = 0;

        // A player builds on the deck, and the link is saved with the carriage.
        host.level.setBlock(origin.offset(0, 2, 0), Blocks.STONE.defaultBlockState(), 3);
        CompoundTag saved = new CompoundTag();
        SubLevelLinks.saveLink(carriage, saved);
        assertEquals(link.subLevelId, saved.getUUID(SubLevelLinks.SAVED_KEY));

        // Taken apart at a station: what lands is what was built, and the sub-level goes.
        SubLevelLinks.beforeDisassembly(carriage);
        carriage.disassemble();
        SubLevelLinks.afterDisassembly(carriage);
        assertTrue(host.level.getBlockState(anchor.offset(0, 2, 0)).is(Blocks.STONE));
        assertFalse(host.level.getBlockState(anchor.offset(1, 2, 0)).getValue(StickerBlock.LIT));
        assertNull(SubLevelLinks.linkFor(carriage.getUUID()));
        assertTrue(sub.isRemoved());
        assertTrue(host.level.getBlockState(origin).isAir(), "the plot is emptied");
        assertFalse(LinkRegistry.isClaimed(host.level, link.subLevelId));

        // The save guard saves a moment after the take-apart.
        int before = host.server.saves;
        host.tick(SaveGuard.MIN_GAP_TICKS + SaveGuard.DELAY_TICKS);
        assertEquals(before + 1, host.server.saves);
        assertEquals("a train was taken apart", SaveGuard.lastReason);
    }

    @Test
    void aCarriageThatLeftLetsGoAndTakesItsBuildBackWhenItReturns() {
        Host host = Host.join(Dist.DEDICATED_SERVER).startServer();
        Host.TestCarriage carriage = host.carriage(new BlockPos(0, 64, 0));
        // Assembling a train with a fob asks for a save (the hook sits where Create takes its blocks out).
        SaveGuard.assembled(host.level, carriage.getContraption());
        host.tick(1);
        SubLevelLinks.Link link = SubLevelLinks.linkFor(carriage.getUUID());
        CompoundTag saved = new CompoundTag();
        SubLevelLinks.saveLink(carriage, saved);

        // Unloaded: the link goes, the saved record keeps the claim, so the piece is not stranded.
        carriage.discard();
        host.tick(1);
        assertNull(SubLevelLinks.linkFor(carriage.getUUID()));
        assertTrue(Recovery.orphans(host.level).isEmpty());
        assertTrue(host.run("/ctf stranded", null).get(0).startsWith("Nothing is stranded"));

        // Loaded again (a new entity object with the same uuid reads its saved data): linked to the same build.
        Host.TestCarriage back = host.carriage(new BlockPos(0, 64, 0));
        back.setUUID(carriage.getUUID());
        SubLevelLinks.loadLink(back, saved);
        host.tick(1);
        SubLevelLinks.Link again = SubLevelLinks.linkFor(carriage.getUUID());
        assertNotNull(again);
        assertEquals(link.subLevelId, again.subLevelId);

        host.tick(SaveGuard.MIN_GAP_TICKS + SaveGuard.DELAY_TICKS);
        assertEquals("a train was assembled", SaveGuard.lastReason);
        assertTrue(host.server.saves >= 1);

        // The server stops: the world's links are forgotten.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(host.server));
        assertTrue(SubLevelLinks.links().isEmpty());
    }
}
