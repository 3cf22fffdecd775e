// Stand-in for Minecraft: a world on the server, written from this project's calls; not the real API.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    protected net.minecraft.world.level.chunk.ChunkSource createChunkSource() {
        return new ServerChunkCache(this);
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return (ServerChunkCache) super.getChunkSource();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** Shows particles to the players near them; the stand-in has no clients, so none are sent (returns 0). */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
        double xOffset, double yOffset, double zOffset, double speed) {
        return 0;
    }

    private final net.minecraft.world.level.storage.DimensionDataStorage dataStorage = new net.minecraft.world.level.storage.DimensionDataStorage();
    private final net.minecraft.world.entity.ai.village.poi.PoiManager poiManager = new net.minecraft.world.entity.ai.village.poi.PoiManager();

    public net.minecraft.world.level.storage.DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public net.minecraft.world.entity.ai.village.poi.PoiManager getPoiManager() {
        return poiManager;
    }

    /** The live entity with this uuid, or null. */
    public net.minecraft.world.entity.Entity getEntity(java.util.UUID uuid) {
        for (net.minecraft.world.entity.Entity entity : entities()) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public Iterable<net.minecraft.world.entity.Entity> getAllEntities() {
        return entities();
    }

    @Override
    public java.util.List<ServerPlayer> players() {
        java.util.List<ServerPlayer> out = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity entity : entities()) {
            if (entity instanceof ServerPlayer player) {
                out.add(player);
            }
        }
        return out;
    }

    /** Whether the player may change the block there (no spawn protection in the stand-in). */
    public boolean mayInteract(net.minecraft.world.entity.player.Player player, net.minecraft.core.BlockPos pos) {
        return true;
    }

    /** Tells the clients an entity event (plain: there are no clients). */
    public void broadcastEntityEvent(net.minecraft.world.entity.Entity entity, byte state) {
    }

    /** Plain: a ray meets no block. */
    public net.minecraft.world.phys.BlockHitResult clip(net.minecraft.world.level.ClipContext context) {
        net.minecraft.world.phys.Vec3 to = context.getTo();
        return net.minecraft.world.phys.BlockHitResult.miss(to, net.minecraft.core.Direction.UP, net.minecraft.core.BlockPos.containing(to.x, to.y, to.z));
    }

    /** The collision shapes of the non-air blocks the box overlaps (Level's, in world space). */
    @Override
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> getBlockCollisions(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB box) {
        return super.getBlockCollisions(entity, box);
    }


    /** Drops cached capability lookups at the position (the stand-in caches none). */
    public void invalidateCapabilities(net.minecraft.core.BlockPos pos) {
    }
}
