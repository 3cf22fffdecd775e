/*
 * Tests guided tutorials on a dedicated server. They load from a data pack through the reload
 * listeners gathered by AddReloadListenerEvent, and broken files are skipped. They reach a player
 * on datapack sync. They are reset by the gizmos reset_tutorials command. join runs once: it joins
 * the host, starts a server, adds the player Alex, and posts the command registration event with
 * the server's dispatcher. All tests share Alex, so the ones that count his packets clear
 * PacketDistributor's list for him first.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialData;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guided tutorial data and the reset command on a dedicated server, as the host joins the library. */
class TutorialJoinTest {
    private static Host host;
    private static MinecraftServer server;
    private static ServerPlayer player;

    @BeforeAll
    static void join() throws Exception {
        host = Host.join(Dist.DEDICATED_SERVER);
        server = host.startServer();
        player = Host.player(server.overworld(), "Alex");
        // The command tests need the library's commands on this dispatcher, so the commands event
        // is posted here with it before any test runs.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(), Commands.CommandSelection.DEDICATED));
    }

    private static List<ResourceLocation> sentTypes() {
        // The ids of the payload types sent to Alex, in the order they were sent.
        return PacketDistributor.sentTo(player).stream().map(p -> p.type().id()).toList();
    }

    @Test
    void loadsTutorialsFromDataPacksSkippingBrokenOnesAndSyncsThem(@TempDir Path pack) throws Exception {
        // The folder follows data/<namespace>/guided_tutorials, so intro.json becomes
        // gadgetsngizmos:intro.
        Path folder = Files.createDirectories(pack.resolve("data/gadgetsngizmos/guided_tutorials"));
        Files.writeString(folder.resolve("intro.json"),
            "{\"version\":2,\"title\":\"Intro\",\"screen\":\"minecraft:crafting\",\"steps\":[{\"id\":\"one\",\"title\":\"Step\",\"body\":\"Hello\"}]}");
        // Version 9, with no screen and no steps: the loader skips this file without stopping the
        // load.
        Files.writeString(folder.resolve("broken.json"), "{\"version\":9,\"title\":\"Broken\"}");
        // Posting the event collects the reload listeners the library adds.
        AddReloadListenerEvent event = new AddReloadListenerEvent(null);
        NeoForge.EVENT_BUS.post(event);
        MultiPackResourceManager resources = new MultiPackResourceManager(PackType.SERVER_DATA, List.of(new PathPackResources(
            new PackLocationInfo("test", Component.literal("test"), PackSource.DEFAULT, Optional.empty()), pack)));
        // Each listener runs on this thread: the barrier completes at once and both executors run
        // tasks directly, so join returns once loading is done.
        for (PreparableReloadListener listener : event.getListeners()) {
            listener.reload(CompletableFuture::completedFuture, resources, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY, Runnable::run, Runnable::run)
                .join();
        }
        // Only intro loaded; broken is absent.
        assertEquals(List.of(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "intro")), List.copyOf(TutorialData.serverTutorialIds()));

        // Cleared first, so the check sees only what the sync sends.
        PacketDistributor.sentTo(player).clear();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.OnDatapackSyncEvent(server.getPlayerList(), player));
        // On failure, the message lists every id that was sent.
        assertTrue(sentTypes().contains(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "guided_tutorial_history_scope")), sentTypes().toString());
    }

    @Test
    void resetTutorialsCommandSendsEachSelectedPlayerAReset() throws CommandSyntaxException {
        PacketDistributor.sentTo(player).clear();
        var dispatcher = server.getCommands().getDispatcher();
        // @a selects only Alex, so the command returns 1; without a tutorial id, the reset payload
        // holds an empty Optional.
        assertEquals(1, dispatcher.execute("gizmos @a reset_tutorials", server.createCommandSourceStack()));
        // Naming Alex and one tutorial also returns 1, and that payload carries the tutorial id.
        assertEquals(1, dispatcher.execute("gizmos Alex reset_tutorials gadgetsngizmos:intro", server.createCommandSourceStack()));
        List<CustomPacketPayload> sent = PacketDistributor.sentTo(player);
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).toString().contains("Optional.empty"), sent.get(0).toString());
        assertTrue(sent.get(1).toString().contains("gadgetsngizmos:intro"), sent.get(1).toString());
    }

    @Test
    void resetTutorialsNeedsPermissionAndAKnownPlayer() {
        var dispatcher = server.getCommands().getDispatcher();
        // An unknown player name fails to resolve and throws.
        org.junit.jupiter.api.Assertions.assertThrows(CommandSyntaxException.class,
            () -> dispatcher.execute("gizmos Nobody reset_tutorials", server.createCommandSourceStack()));
        // Run from the player's own source instead of the server's, the command is refused for
        // lack of permission.
        org.junit.jupiter.api.Assertions.assertThrows(CommandSyntaxException.class,
            () -> dispatcher.execute("gizmos @a reset_tutorials", player.createCommandSourceStack()));
    }
}
