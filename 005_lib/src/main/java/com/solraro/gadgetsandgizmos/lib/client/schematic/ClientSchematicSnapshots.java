/*
 * Gathers block-entity data for a schematic capture on the client. `request` scans loaded chunks
 * for snapshot providers inside a box, sends their positions to the server and stores a single
 * Pending. `accept` feeds returned segments into that Pending's transfer and, once complete, runs
 * the capture callback inside a snapshot scope. `tick` times out or aborts the request, `logout`
 * drops it, and every failure path clears it and shows one chat message.
 */
package com.solraro.gadgetsandgizmos.lib.client.schematic;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.solraro.gadgetsandgizmos.lib.schematic.SchematicSnapshotPackets;
import com.solraro.gadgetsandgizmos.lib.schematic.SchematicSnapshotProvider;
import com.solraro.gadgetsandgizmos.lib.schematic.SchematicSnapshotScope;
import com.solraro.gadgetsandgizmos.lib.schematic.SchematicSnapshotTransfer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@OptionalSubscriber(modid = "gadgetsngizmos", value = Dist.CLIENT)
public final class ClientSchematicSnapshots {
    /**
     * The one outstanding request; while it is set, another call to request returns true without
     * sending anything.
     */
    private static Pending pending;
    /**
     * True only while the capture callback runs, so a request made from inside the callback
     * returns false instead of starting a nested round trip.
     */
    private static boolean capturing;

    private ClientSchematicSnapshots() {
    }

    /**
     * Returns false when there is nothing to fetch or the call cannot proceed, so the caller may
     * capture without server data; returns true when the caller should not capture now, including
     * when a request is already in flight or one has just failed for being too large.
     */
    public static boolean request(Level level, BlockPos from, BlockPos to, Runnable capture) {
        if (capturing || level == null || from == null || to == null || Minecraft.getInstance().player == null
                || level != Minecraft.getInstance().level)
            return false;
        if (pending != null)
            return true;
        // Corners may come in any order and are normalised so the bounds checks below work, e.g.
        // from (5,0,-3) and to (1,4,2) give min (1,0,-3) and max (5,4,2).
        BlockPos min = new BlockPos(Math.min(from.getX(), to.getX()), Math.min(from.getY(), to.getY()),
                Math.min(from.getZ(), to.getZ()));
        BlockPos max = new BlockPos(Math.max(from.getX(), to.getX()), Math.max(from.getY(), to.getY()),
                Math.max(from.getZ(), to.getZ()));
        ArrayList<BlockPos> positions = new ArrayList<>();
        // The chunk range is the box clipped to render distance plus two chunks around the player;
        // >> 4 turns block into chunk coordinates and floors negatives, e.g. block x -1 lies in
        // chunk -1.
        int view = Minecraft.getInstance().options.getEffectiveRenderDistance() + 2;
        BlockPos center = Minecraft.getInstance().player.blockPosition();
        int minX = Math.max(min.getX() >> 4, (center.getX() >> 4) - view);
        int maxX = Math.min(max.getX() >> 4, (center.getX() >> 4) + view);
        int minZ = Math.max(min.getZ() >> 4, (center.getZ() >> 4) - view);
        int maxZ = Math.min(max.getZ() >> 4, (center.getZ() >> 4) + view);
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++) {
                // The false flag asks only for chunks already present, so unloaded areas are
                // skipped rather than loaded.
                ChunkAccess chunk = level.getChunk(x, z, ChunkStatus.FULL, false);
                if (!(chunk instanceof LevelChunk loaded))
                    continue;
                for (BlockEntity entity : loaded.getBlockEntities().values()) {
                    BlockPos pos = entity.getBlockPos();
                    // Edge chunks can hold block entities outside the box, so each provider's
                    // position is checked against the inclusive bounds.
                    if (entity instanceof SchematicSnapshotProvider && pos.getX() >= min.getX()
                            && pos.getX() <= max.getX() && pos.getY() >= min.getY()
                            && pos.getY() <= max.getY() && pos.getZ() >= min.getZ()
                            && pos.getZ() <= max.getZ())
                        positions.add(pos.immutable());
                }
            }
        if (positions.isEmpty())
            return false;
        // Over 512 providers the request is refused with the failure message, yet true is returned
        // so the caller does not capture without the data.
        if (positions.size() > 512) {
            fail();
            return true;
        }
        // A fresh random id ties returned segments to this request; segments with another id, or
        // arriving after it was cleared, are ignored below.
        pending = new Pending(level, UUID.randomUUID(), positions, capture);
        PacketDistributor.sendToServer(new SchematicSnapshotPackets.Request(pending.id, positions));
        return true;
    }

    public static void accept(SchematicSnapshotPackets.Segment packet) {
        Pending current = pending;
        if (current == null || !current.id.equals(packet.id()))
            return;
        // A level change or a server-reported failure aborts the whole request.
        if (current.level != Minecraft.getInstance().level || !packet.success()) {
            fail();
            return;
        }
        try {
            current.transfer.accept(packet);
            if (current.transfer.isComplete()) {
                // Pending is cleared and capturing set before the callback runs, and capturing is
                // reset in finally even if the callback throws.
                pending = null;
                capturing = true;
                try (SchematicSnapshotScope ignored = SchematicSnapshotScope.enter(current.transfer.snapshots())) {
                    current.capture.run();
                } finally {
                    capturing = false;
                }
            }
        } catch (RuntimeException err) {
            fail();
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Times out after 600 client ticks without completion, or as soon as the client level
        // changes.
        if (pending != null && (++pending.ticks > 600 || pending.level != Minecraft.getInstance().level))
            fail();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out drops the request silently, without the failure message.
        pending = null;
    }

    /**
     * Shared failure path: clears the request and, if a player exists, shows the translated
     * message in chat rather than the action bar.
     */
    private static void fail() {
        pending = null;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null)
            player.displayClientMessage(Component
                    .translatable("gadgetsngizmos.text.could_not_save_schematic_block_data_please_try_again"), false);
    }

    /**
     * One in-flight request: its level for validation, its id, the callback, the transfer that
     * collects segments for the requested positions, and a tick counter for the timeout.
     */
    private static final class Pending {
        private final Level level;
        private final UUID id;
        private final Runnable capture;
        private final SchematicSnapshotTransfer transfer;
        private int ticks;

        private Pending(Level level, UUID id, List<BlockPos> blocks, Runnable capture) {
            this.level = level;
            this.id = id;
            this.transfer = new SchematicSnapshotTransfer(id, blocks);
            this.capture = capture;
        }
    }
}
