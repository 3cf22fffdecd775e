// Stand-in for Minecraft: a player's progress on one advancement, written from this project's calls; not the real API.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private final AdvancementRequirements requirements;
    private final Set<String> done = new LinkedHashSet<>();

    public AdvancementProgress(AdvancementRequirements requirements) {
        this.requirements = requirements;
    }

    /** Marks a criterion done; false if the advancement has no such criterion or it was done already. */
    public boolean grantProgress(String criterion) {
        return requirements.names().contains(criterion) && done.add(criterion);
    }

    public boolean isDone() {
        return requirements.test(done::contains);
    }
}
