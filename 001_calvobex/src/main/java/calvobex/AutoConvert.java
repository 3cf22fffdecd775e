package calvobex;

import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Turns ordinary Create trains into interactive ones, as the train handling setting asks.
 */
public final class AutoConvert {
    private AutoConvert() {}

    /** How many passes a carriage waits for its remembered sub-level before it is given up on. */
    private static final int RELINK_PATIENCE_TICKS = 400;

    /** Carriages a conversion was already tried for. */
    private static final Set<java.util.UUID> ATTEMPTED = ConcurrentHashMap.newKeySet();
    /** Passes spent waiting for each carriage's remembered sub-level. */
    private static final Map<java.util.UUID, Integer> WAITING = new HashMap<>();
    /** Carriages whose remembered sub-level never appeared: they are treated as new. */
    private static final Set<java.util.UUID> GAVE_UP = ConcurrentHashMap.newKeySet();
    /**
     * Carriages already logged as staying ordinary, so that message appears once per carriage.
     */
    private static final Set<java.util.UUID> NOTED = ConcurrentHashMap.newKeySet();

    /**
     * Carriages whose sub-level still exists somewhere but has not loaded. They are never built
     * afresh; they take their build back once it loads.
     */
    private static final Set<java.util.UUID> HELD = ConcurrentHashMap.newKeySet();

    /** Switches off the rule that a carriage whose build still exists is never built afresh. */
    static final boolean NO_HELD_BUILD_VETO = Boolean.getBoolean("ctf.noHeldBuildVeto");

    /**
     * Afterwards every carriage is considered from scratch, including ones already attempted,
     * given up on or held.
     */
    public static void reset() {
        ATTEMPTED.clear();
        WAITING.clear();
        GAVE_UP.clear();
        NOTED.clear();
        HELD.clear();
    }

    static boolean isHeld(java.util.UUID carriage) {
        return HELD.contains(carriage);
    }

    /**
     * Whether any dimension still knows this sub-level as ours or as claimed.
     */
    static boolean heldSomewhere(ServerLevel level, java.util.UUID subLevelId) {
        // With no server, only this level's registry is asked.
        if (level.getServer() == null) return LinkRegistry.isOurs(level, subLevelId) || LinkRegistry.isClaimed(level, subLevelId);
        for (var l : level.getServer().getAllLevels()) {
            if (LinkRegistry.isOurs(l, subLevelId) || LinkRegistry.isClaimed(l, subLevelId)
            ) return true;
        }
        return false;
    }

    public static void tick(ServerLevel level) {
        // Runs before the handling check, so registration happens even when handling is NEVER.
        HeldBuilds.ensureRegistered(level);
        var handling = TrainConfig.HANDLING.get();
        if (handling == TrainConfig.Handling.NEVER) return;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof CarriageContraptionEntity carriage) consider(carriage, handling);
        }
    }

    private static void consider(CarriageContraptionEntity entity, TrainConfig.Handling handling) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (!entity.isAlive() || entity.getContraption() == null) return;
        //Give the entity a few ticks before looking at it.
        if (entity.tickCount < 3) return;

        var id = entity.getUUID();
        if (SubLevelLinks.linkFor(id) != null) return;//already converted and ours

        //Does this carriage already have a sub-level? Its own saved link first, then what the world remembers.
        UUID prior = SubLevelLinks.rememberedSubLevel(id);
        // A given-up carriage skips the world lookup. Its own link was forgotten when it gave up,
        // so `prior` stays null and it goes on to conversion.
        if (prior == null && !GAVE_UP.contains(id)) {
            Carriage carriage = entity instanceof CarriageContraptionEntity cce ? cce.getCarriage() : null;
            // Without a Carriage the lookup gets a null train id and index -1.
            prior = LinkRegistry.lookup(level, id, carriage == null ? null : carriage.train.id,
                                        carriage == null ? -1 : carriage.train.carriages.indexOf(carriage));
            // Logged only on the first pass, before WAITING holds a count for this carriage.
            if (prior != null && WAITING.get(id) == null) TrainFunctionality.LOG.info("[CTF] carriage {} has no link in its saved data, but the world remembers its sub-level {}", id, prior);
        }
        if (prior != null) {
            if (SubLevelLinks.relink(level, entity, prior)) {
                WAITING.remove(id);
                if (HELD.remove(id)) TrainFunctionality.LOG.info("[CTF] carriage {} took its held build (sub-level {}) back", id, prior);
                return;
            }
            // The count starts at 1 and rises by one each failed pass, so the 400th failed pass is
            // the first to fall through.
            if (WAITING.merge(id, 1, Integer::sum) < RELINK_PATIENCE_TICKS) return;//not given up yet
            //A build that still exists somewhere is held, never built afresh.
            if (!NO_HELD_BUILD_VETO && heldSomewhere(level, prior)) {
                // Pinned at the limit, so the next failed pass goes straight back to the held
                // check instead of waiting another 400 passes.
                WAITING.put(id, RELINK_PATIENCE_TICKS);
                // add is true only the first time, so the warning is logged once per carriage.
                if (HELD.add(id)) {
                    TrainFunctionality.LOG.warn("[CTF] carriage {}: its build (sub-level {}) has not loaded for {} ticks, but it still exists - held unloaded where the train left it. The carriage is NOT built afresh (that would copy the train and let the held build be deleted); it takes the build back as soon as it loads. Go to where the train was left to bring it back.",
                            id, prior, RELINK_PATIENCE_TICKS);
                }
                return;
            }
            TrainFunctionality.LOG.warn("[CTF] the sub-level {} remembered by carriage {} never appeared, treating the carriage as new", prior, id);
            // The saved link is dropped and GAVE_UP is set together. Later passes then find no
            // `prior` and go on to build fresh.
            SubLevelLinks.forgetRemembered(id);
            GAVE_UP.add(id);//the next passes build fresh, so spend no more ticks on it
            WAITING.remove(id);
        }

        //An ordinary train is Create's business; making it interactive is ours.
        if (!shouldBeInteractive(entity, handling)) {
            if (NOTED.add(id)) TrainFunctionality.LOG.info("[CTF] carriage {} has no Functional Fob on it, so it stays an ordinary Create train (trainHandling = {})", id, handling);
            return;
        }
        // Marked before converting, so a conversion that throws is not retried until reset.
        if (!ATTEMPTED.add(id)) return;//each carriage is converted at most once
        try {
            SubLevelLinks.convert(level, entity);
        } catch (RuntimeException ex) {
            // Logged, not rethrown, so one failing carriage does not stop the scan of the others.
            TrainFunctionality.LOG.error("[CTF] could not convert carriage {}", id, ex);
        }
    }

    /** Whether this new contraption should become a loaded sub-level at all. */
    private static boolean shouldBeInteractive(CarriageContraptionEntity entity,
                                               TrainConfig.Handling handling) {
        return switch (handling) {
            case ALWAYS -> true;
            case NEVER -> false;
            //Decided by whether a block on the carriage marks the train
            case WITH_STICKER -> entity.getContraption().getBlocks().values().stream().anyMatch(b -> StickerContent.marksTrain(b));
        };
    }
}
