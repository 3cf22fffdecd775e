// Stand-in for Minecraft: a kind of memory a mob's brain holds, written from this project's calls; not the real API.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.GlobalPos;

public final class MemoryModuleType<U> {
    public static final MemoryModuleType<GlobalPos> HOME = new MemoryModuleType<>("home");
    public static final MemoryModuleType<GlobalPos> JOB_SITE = new MemoryModuleType<>("job_site");
    public static final MemoryModuleType<GlobalPos> POTENTIAL_JOB_SITE = new MemoryModuleType<>("potential_job_site");
    public static final MemoryModuleType<GlobalPos> MEETING_POINT = new MemoryModuleType<>("meeting_point");
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<Long> LAST_WORKED_AT_POI = new MemoryModuleType<>("last_worked_at_poi");
    public static final MemoryModuleType<Long> LAST_SLEPT = new MemoryModuleType<>("last_slept");
    public static final MemoryModuleType<Long> LAST_WOKEN = new MemoryModuleType<>("last_woken");

    private final String name;

    private MemoryModuleType(String name) {
        this.name = name;
    }

    /**
     * Gives the bare name; Minecraft gives the registry key with its namespace.
     */
    @Override
    public String toString() {
        return name;
    }
}
