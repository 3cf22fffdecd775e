// Stand-in for Minecraft: a mob's memories and activities, written from this project's calls; not the real API.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.schedule.Activity;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();
    private final Set<Activity> active = new HashSet<>();

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        // Any memory type reads here, giving empty when unset; Minecraft throws for a type that
        // the brain did not register.
        return Optional.ofNullable((U) memories.get(type));
    }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (value == null) {
            memories.remove(type);
        } else {
            memories.put(type, value);
        }
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        memories.remove(type);
    }

    /**
     * Nothing ever fills the active set in this stub, so this is always false.
     */
    public boolean isActive(Activity activity) {
        return active.contains(activity);
    }

    /** Plain: no behaviour runs. */
    public Set<Object> getRunningBehaviors() {
        return Set.of();
    }
}
