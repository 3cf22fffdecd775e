package calvobex;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Forgets the link records of sub-levels that are removed, whoever removes them.
 */
public final class HeldBuilds implements SubLevelObserver {

    /**
     * A single observer, so each container is given the same object.
     */
    private static final HeldBuilds INSTANCE = new HeldBuilds();

    /** Dimensions whose sub-level container is already watched. */
    private static final Set<ResourceKey<Level>> REGISTERED = new HashSet<>();

    private HeldBuilds() {}

    /**
     * Adds the observer to this level's sub-level container once. A level whose container does not
     * exist yet is tried again on the next call; one that threw is not.
     */
    static void ensureRegistered(ServerLevel level) {
        // Keyed by dimension and marked before trying, so a throw leaves it marked. A later
        // world's level of the same dimension is skipped unless forgetEverything runs first.
        if (!REGISTERED.add(level.dimension())) {
            return;
        }
        try {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null) {
                container.addObserver(INSTANCE);
            } else {
                REGISTERED.remove(level.dimension()); // the level exists, the container does not: retry
            }
        } catch (final RuntimeException | LinkageError e) {
            TrainFunctionality.LOG.warn("[CTF] could not watch {} for sub-levels removed by other mods "
                    + "({}) - a carriage whose build another mod deleted will wait for it instead of being "
                    + "built afresh", level.dimension().location(), e.toString());
        }
    }

    /** Forgets which dimensions are watched. */
    static void forgetEverything() {
        REGISTERED.clear();
    }

    @Override
    public void onSubLevelRemoved(final SubLevel subLevel, final SubLevelRemovalReason reason) {
        // Only a REMOVED sub-level is gone for good, so only then is there anything to forget.
        if (reason != SubLevelRemovalReason.REMOVED
                || !(subLevel.getLevel() instanceof ServerLevel level)) {
            return;
        }
        try {
            final UUID id = subLevel.getUniqueId();
            // Either record is enough to forget both.
            if (LinkRegistry.isOurs(level, id) || LinkRegistry.isClaimed(level, id)) {
                LinkRegistry.forgetOurs(level, id);
                LinkRegistry.forget(level, id);
            }
        } catch (final RuntimeException e) {
            TrainFunctionality.LOG.warn("[CTF] could not forget a removed sub-level's record", e);
        }
    }
}
