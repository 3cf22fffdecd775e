/*
 * Runs a client host with its own server, registers the view stream channels and an allow-all
 * access rule, then drives streaming by hand. The client asks for a view, its request is delivered
 * to the server as the viewer's, server ticks produce updates, and the newest update is delivered
 * back to the client. The single test checks that server sub-levels appear in the scene level's
 * container, follow pose changes and removals, and are removed when the scene is cleared. The
 * host, server and level are set once in join and shared as static fields.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.client.view.StreamedViewClient;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;
import com.solraro.gadgetsandgizmos.lib.view.ViewSceneStreams;
import com.solraro.gadgetsandgizmos.lib.view.ViewSource;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A Sable client joined as the host joins it mirrors the bodies a view stream reports as sub-levels of the scene's level. */
class SableStreamedViewTest {
    private static Host host;
    private static MinecraftServer server;
    private static ServerLevel level;
    /** Held here: the library keeps registered stream access weakly. */
    private static final ViewSceneStreams.Access ALLOW_ALL = (player, ref) -> true;

    @BeforeAll
    static void join() throws Exception {
        // The sable container is added before the host joins, so code checking the mod list sees
        // that mod loaded.
        ModList.get().add(new ModContainer("sable", BusBuilder.builder().markerType(IModBusEvent.class).build()));
        host = Host.join(Dist.CLIENT);
        server = host.startServer();
        level = server.overworld();
        // The client singleton gets a level, a player and a connection so that
        // StreamedViewClient.resolve can send its request.
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(Level.OVERWORLD);
        mc.player = new LocalPlayer(mc.level, "Alex");
        mc.setConnection(new ClientPacketListener());
        // Both request channels are opened so the client may send these payloads.
        NetworkRegistry.addChannel(ViewSceneStreams.Request.TYPE.id());
        NetworkRegistry.addChannel(ViewSceneStreams.DistanceRequest.TYPE.id());
        ViewSceneStreams.register(ALLOW_ALL);
    }

    /** Two server ticks (a stream is sent at most every second tick), then the newest update the viewer was sent reaches the client. */
    private static void stream(ServerPlayer viewer) {
        // Clearing first makes the filter below see only the payloads produced by these two ticks.
        PacketDistributor.sentTo(viewer).clear();
        for (int i = 0; i < 2; i++) {
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
        // reduce keeps the last update, and orElseThrow fails the test if no update was sent. The
        // null sender marks a delivery to the client.
        host.deliver(PacketDistributor.sentTo(viewer).stream().filter(ViewSceneStreams.Update.class::isInstance).reduce((a, b) -> b).orElseThrow(), null);
    }

    private static ServerSubLevel body(ServerSubLevelContainer bodies, double x) {
        // Each body starts at the given x, y 64 and z 44, turned 0.5 radians about Y. Its rotation
        // point is set to the plot's centre column, and a stone block is placed there so the plot
        // has content.
        ServerSubLevel body = bodies.allocateNewSubLevel(new Pose3d(new Vector3d(x, 64, 44), new Quaterniond().rotateY(0.5), new Vector3d()));
        body.logicalPose().rotationPoint().set(body.getPlot().getCenterBlock().getX(), 64, body.getPlot().getCenterBlock().getZ());
        level.setBlock(body.getPlot().getCenterBlock(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        return body;
    }

    @Test
    void streamedBodiesBecomeSubLevelsOfTheSceneLevelUntilTheyLeaveOrTheSceneCloses() {
        BlockPos pos = new BlockPos(40, 64, 40);
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlockEntity(new Part005ClientJobsTest.Lens(pos));
        ViewReference ref = ViewReference.of(level.getBlockEntity(pos));
        ServerPlayer viewer = Host.player(level, "viewer");
        ServerSubLevelContainer bodies = SubLevelContainer.getContainer(level);
        ServerSubLevel kept = body(bodies, 40), gone = body(bodies, 46);

        PacketDistributor.sentToServer().clear();
        // The first resolve only sends the view request, which is then delivered to the server as
        // coming from the viewer. Its return value is not used.
        StreamedViewClient.resolve(ref, Minecraft.getInstance().level);
        host.deliver(PacketDistributor.sentToServer().getLast(), viewer);
        stream(viewer);
        // After a stream, resolving again returns the scene, and its level now holds the mirrored
        // bodies.
        ViewSource scene = StreamedViewClient.resolve(ref, Minecraft.getInstance().level);
        ClientLevel sceneLevel = StreamedViewClient.level(scene);
        assertNotNull(sceneLevel);
        ClientSubLevel mirror = SubLevelContainer.getContainer(sceneLevel).getSubLevel(kept.getUniqueId());
        // The mirror copies the server body's position, orientation and plot bounds.
        assertEquals(kept.logicalPose().position(), mirror.logicalPose().position());
        assertEquals(kept.logicalPose().orientation(), mirror.logicalPose().orientation());
        assertEquals(kept.getPlot().getBoundingBox().minX(), mirror.getPlot().getBoundingBox().minX());
        assertNotNull(SubLevelContainer.getContainer(sceneLevel).getSubLevel(gone.getUniqueId()));

        // The next update moves the kept body and no longer lists the one taken out on the server.
        bodies.removeSubLevel(gone, SubLevelRemovalReason.REMOVED);
        kept.logicalPose().position().add(0, 2, 0);
        stream(viewer);
        assertNull(SubLevelContainer.getContainer(sceneLevel).getSubLevel(gone.getUniqueId()));
        // The kept body moved 2 up from y 64, so the mirror's logical pose is at 66 and its last
        // pose keeps the previous 64.
        assertEquals(66.0, mirror.logicalPose().position().y());
        assertEquals(64.0, mirror.lastPose().position().y());

        // Closing the scene takes the sub-levels its level still holds out with it.
        StreamedViewClient.clear();
        assertTrue(mirror.isRemoved());
        assertTrue(SubLevelContainer.getContainer(sceneLevel).getAllSubLevels().isEmpty());
    }
}
