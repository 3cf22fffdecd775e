/*
 * Collects the block entities in a selected box that implement SchematicSnapshotProvider, asks the
 * server for their snapshot data, and runs a caller-supplied capture inside a
 * SchematicSnapshotScope once every segment has arrived. Only one request is ever in flight, and
 * it is held in the static pending field. accept feeds segments into it, tick aborts it after 600
 * client ticks or on a level change, and logout drops it silently. fail clears the request and
 * tells the player to try again.
 */
package com.solraro.gadgetsandgizmos.lib.client.schematic;

import com.solraro.gadgetsandgizmos.lib.schematic.SchematicSnapshotPackets;
import com.solraro.gadgetsandgizmos.lib.schematic.SchematicSnapshotProvider;
import com.solraro.gadgetsandgizmos.lib.schematic.SchematicSnapshotScope;
import com.solraro.gadgetsandgizmos.lib.schematic.SchematicSnapshotTransfer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class ClientSchematicSnapshots {
    /**
     * The single outstanding request, or null when idle; its id lets stale segments be told apart.
     */
    private static Pending pending;
    /**
     * True only while a capture is running, so a request made from inside the capture is refused.
     */
    private static boolean capturing;

    private ClientSchematicSnapshots() {
    }

    /**
     * Returns false when nothing started: bad input, a capture in progress, or no provider in
     * range. Returns true when a request is in flight or was rejected as too large. A call while
     * one is pending returns true without replacing it, so the new capture is never run.
     */
    public static boolean request(Level level, BlockPos first, BlockPos second, Runnable capture) {
        if (capturing || level == null || first == null || second == null || Minecraft.getInstance().player == null || level != Minecraft.getInstance().level)
            return false;
        if (pending != null)
            return true;

        // Corners are normalised per axis; e.g. (5,0,-3) and (1,4,2) give min (1,0,-3) and max
        // (5,4,2).
        var min = new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()));
        var max = new BlockPos(Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ()));
        var positions = new ArrayList<BlockPos>();
        int view = Minecraft.getInstance().options.getEffectiveRenderDistance() + 2;
        var center = Minecraft.getInstance().player.blockPosition();
        // Shifting right by 4 is floor division by 16, so block x -1 lands in chunk -1. The box's
        // chunk range is clipped to the view radius around the player, so parts of a large box
        // beyond it are never scanned.
        for (int x = Math.max(min.getX() >> 4, (center.getX() >> 4) - view); x <= Math.min(max.getX() >> 4, (center.getX() >> 4) + view); ++x) {
            for (int z = Math.max(min.getZ() >> 4, (center.getZ() >> 4) - view); z <= Math.min(max.getZ() >> 4, (center.getZ() >> 4) + view); ++z) {
                // Passing false means no chunk is loaded; only chunks already present at FULL
                // status are searched.
                if (level.getChunk(x, z, ChunkStatus.FULL, false) instanceof LevelChunk chunk) {
                    for (var entry : chunk.getBlockEntities().values()) {
                        var pos = entry.getBlockPos();
                        // Chunks cover more than the box, so each block entity is checked against
                        // the inclusive bounds.
                        if (entry instanceof SchematicSnapshotProvider && pos.getX() >= min.getX() && pos.getX() <= max.getX() && pos.getY() >= min.getY() && pos.getY() <= max.getY() && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ())
                            positions.add(pos.immutable());
                    }
                }
            }
        }
        if (positions.isEmpty())
            return false;
        // Over 512 providers is reported to the player as a failure, yet returns true so the
        // caller does not treat it as "nothing found".
        if (positions.size() > 512) {
            fail();
            return true;
        }
        pending = new Pending(level, UUID.randomUUID(), positions, capture);
        PacketDistributor.sendToServer(new SchematicSnapshotPackets.Request(pending.id, positions));
        return true;
    }

    public static void accept(SchematicSnapshotPackets.Segment segment) {
        var current = pending;
        if (current == null || !current.id.equals(segment.id()))
            return;
        if (current.level != Minecraft.getInstance().level || !segment.success()) {
            fail();
            return;
        }
        try {
            current.transfer.accept(segment);
            if (!current.transfer.isComplete())
                return;
            // Cleared before the capture runs, so the capture runs at most once per request even
            // if another segment arrives.
            pending = null;
            capturing = true;
            // The scope is closed by try-with-resources, and capturing is reset in finally, even
            // when the capture throws.
            try (var ignored = SchematicSnapshotScope.enter(current.transfer.snapshots())) {
                current.capture.run();
            } finally {
                capturing = false;
            }
        } catch (RuntimeException err) {
            fail();
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post evt) {
        // Each post-tick counts once, so 600 ticks is about 30 seconds at 20 ticks per second.
        if (pending != null && (++pending.ticks > 600 || pending.level != Minecraft.getInstance().level))
            fail();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut evt) {
        pending = null;
    }

    private static void fail() {
        pending = null;
        var player = Minecraft.getInstance().player;
        if (player != null)
            player.displayClientMessage(Component.translatable("gadgetsngizmos.text.could_not_save_schematic_block_data_please_try_again"), false);
    }

    /**
     * Holds one request: the level it was made in, its id, the capture to run and the transfer
     * that gathers its segments.
     */
    private static final class Pending {
        private final Level level;
        private final UUID id;
        private final Runnable capture;
        private final SchematicSnapshotTransfer transfer;
        private int ticks;

        private Pending(Level level, UUID id, List<BlockPos> positions, Runnable capture) {
            this.level = level;
            this.id = id;
            this.transfer = new SchematicSnapshotTransfer(id, positions);
            this.capture = capture;
        }
    }
}
