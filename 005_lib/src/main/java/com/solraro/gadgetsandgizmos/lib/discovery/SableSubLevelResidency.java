package com.solraro.gadgetsandgizmos.lib.discovery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Vector3d;

/**
 * Keeps the terrain ahead of moving Sable sub-levels resident. After each server level tick, the
 * level's sub-levels (world bounds and linear velocity) are handed to that level's
 * MovingChunkResidency lease, which tickets the chunks they will sweep through; a level is leased
 * once its first sub-level appears. Leases are closed, dropping their tickets, when their server
 * stops.
 */
public final class SableSubLevelResidency {
    private static final Map<ServerLevel, MovingChunkResidency.Lease> LEASES = new WeakHashMap<>();
    private static boolean bootstrapped;

    private SableSubLevelResidency() {
    }

    /** Subscribes the residency listeners on the game bus; later calls do nothing. */
    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        NeoForge.EVENT_BUS.addListener(SableSubLevelResidency::onLevelTick);
        NeoForge.EVENT_BUS.addListener(SableSubLevelResidency::onServerStopped);
    }

    private static synchronized void onLevelTick(LevelTickEvent.Post evt) {
        if (!(evt.getLevel() instanceof ServerLevel level)) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        List<MovingChunkResidency.Region> regions = new ArrayList<>();
        if (container != null) {
            for (ServerSubLevel body : container.getAllSubLevels()) {
                if (body.isRemoved()) continue;
                BoundingBox3d box = body.boundingBox();
                Vector3d velocity = body.linearVelocity();
                regions.add(new MovingChunkResidency.Region(
                        new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()),
                        new Vec3(velocity.x, velocity.y, velocity.z)));
            }
        }
        MovingChunkResidency.Lease lease = LEASES.get(level);
        if (lease == null) {
            if (regions.isEmpty()) return;
            lease = MovingChunkResidency.lease(level);
            LEASES.put(level, lease);
        }
        lease.synchronize(regions);
    }

    private static synchronized void onServerStopped(ServerStoppedEvent evt) {
        for (Iterator<Map.Entry<ServerLevel, MovingChunkResidency.Lease>> it = LEASES.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<ServerLevel, MovingChunkResidency.Lease> entry = it.next();
            if (entry.getKey().getServer() == evt.getServer()) {
                entry.getValue().close();
                it.remove();
            }
        }
    }
}
