package calvobex;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

/**
 * Whether an entity is a linked train carriage, answered on either side: the server reads
 * `SubLevelLinks`, the client reads `ClientLinks`, which is filled from `LinkPayload`.
 */
public final class TrainLinks {

    /**
     * A concurrent set, because firstTime can be called from the client and the server thread in
     * the same process.
     */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    private TrainLinks() {}

    /**
     * Whether this entity is part of a train, on whichever side this is. A null is false.
     */
    public static boolean isLinked(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (entity.level().isClientSide) {
            // The client knows links only by network entity id, as sent in LinkPayload.
            return ClientLinks.isLinked(entity.getId());
        }
        return SubLevelLinks.linkFor(entity.getUUID()) != null;
    }

    /**
     * Logs once per side, fix and carriage that a fix took effect, then stays silent.
     */
    public static void firstTime(String what, Entity entity) {
        // Unlike isLinked, this needs a non-null entity.
        String side = entity.level().isClientSide ? "client" : "server";
        // add returns false for a key already present, so each side, fix and carriage logs once.
        if (LOGGED.add(side + ":" + what + ":" + entity.getId())) {
            TrainFunctionality.LOG.info("[CTF] {}: {} took effect for carriage {}",
                    side, what, entity.getId());
        }
    }
}
