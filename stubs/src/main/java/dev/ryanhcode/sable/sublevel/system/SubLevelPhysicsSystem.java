// Stand-in for Sable: the physics stepping of sub-levels, written from this project's calls; not the real API.
package dev.ryanhcode.sable.sublevel.system;

public class SubLevelPhysicsSystem {
    private static final java.util.Map<net.minecraft.server.level.ServerLevel, SubLevelPhysicsSystem> SYSTEMS = new java.util.WeakHashMap<>();
    private final net.minecraft.server.level.ServerLevel level;
    private final dev.ryanhcode.sable.api.physics.PhysicsPipeline pipeline = new dev.ryanhcode.sable.api.physics.PhysicsPipeline() {
    };

    public SubLevelPhysicsSystem(net.minecraft.server.level.ServerLevel level) {
        this.level = level;
    }

    /** The physics system of a server level (made on first use). */
    public static synchronized SubLevelPhysicsSystem get(net.minecraft.server.level.ServerLevel level) {
        return SYSTEMS.computeIfAbsent(level, SubLevelPhysicsSystem::new);
    }

    public net.minecraft.server.level.ServerLevel getLevel() {
        return level;
    }

    /** The pipeline the system steps (a no-op one in the stand-in). */
    public dev.ryanhcode.sable.api.physics.PhysicsPipeline getPipeline() {
        return pipeline;
    }

    /** The physics settings: how many substeps each tick is split into. */
    public static final class Config {
        public int substepsPerTick = 1;
    }

    private final Config config = new Config();

    public Config getConfig() {
        return config;
    }

    /** Set while a physics step runs; the stand-in never steps. */
    public static boolean IN_PHYSICS_STEP = false;
}
