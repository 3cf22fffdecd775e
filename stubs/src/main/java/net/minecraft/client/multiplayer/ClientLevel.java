// Stand-in for Minecraft client: the world as the client sees it, written from this project's calls; not the real API.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final net.neoforged.neoforge.client.model.data.ModelDataManager modelDataManager = new net.neoforged.neoforge.client.model.data.ModelDataManager();

    /** NeoForge: the model data of this level's block entities. */
    public net.neoforged.neoforge.client.model.data.ModelDataManager getModelDataManager() {
        return modelDataManager;
    }

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public ClientLevel(ClientPacketListener connection, ClientLevelData levelData, ResourceKey<Level> dimension,
            net.minecraft.core.Holder<net.minecraft.world.level.dimension.DimensionType> dimensionType, int viewDistance,
            int serverSimulationDistance, java.util.function.Supplier<net.minecraft.util.profiling.ProfilerFiller> profiler,
            net.minecraft.client.renderer.LevelRenderer levelRenderer, boolean isDebug, long biomeZoomSeed) {
        super(dimension, true);
    }

    /** The client's copy of the world settings. */
    public static class ClientLevelData {
        private final net.minecraft.world.Difficulty difficulty;
        private final boolean hardcore;
        private final boolean isFlat;

        public ClientLevelData(net.minecraft.world.Difficulty difficulty, boolean hardcore, boolean isFlat) {
            this.difficulty = difficulty;
            this.hardcore = hardcore;
            this.isFlat = isFlat;
        }
    }

    @Override
    protected net.minecraft.world.level.chunk.ChunkSource createChunkSource() {
        return new ClientChunkCache(this);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return (ClientChunkCache) super.getChunkSource();
    }

    /** Recomputes the sky darkening from the time of day (plain: nothing to compute). */
    public void updateSkyBrightness() {
    }

    /** Adds an entity the server sent. */
    public void addEntity(net.minecraft.world.entity.Entity entity) {
        addFreshEntity(entity);
    }

    /** Removes the entity with this network id, if present. */
    public void removeEntity(int id, net.minecraft.world.entity.Entity.RemovalReason reason) {
        net.minecraft.world.entity.Entity entity = getEntity(id);
        if (entity != null) {
            entity.discard();
        }
    }

    private final net.minecraft.world.TickRateManager tickRateManager = new net.minecraft.world.TickRateManager();

    public net.minecraft.world.TickRateManager tickRateManager() {
        return tickRateManager;
    }

    public Iterable<net.minecraft.world.entity.Entity> entitiesForRendering() {
        return entities();
    }
}
