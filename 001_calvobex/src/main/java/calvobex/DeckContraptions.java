package calvobex;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.IControlContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/**
 * Contraptions that are running on the deck of a sub-level.
 *
 * Before a sub-level is taken apart, each contraption running on its plot is
 * stopped -- through its controller when that controller is on the same plot
 * and still attached to it, otherwise by itself -- so its blocks are put back
 * on the train first and go with it.
 *
 * Every failure is caught and logged per contraption, so one contraption that
 * cannot be stopped does not stop the others.
 */
final class DeckContraptions {

    /**
     * Kill switch: -Dctf.noDeckContraptionPlaceBack=true leaves contraptions
     * on the deck alone.
     */
    static final boolean OFF = Boolean.getBoolean("ctf.noDeckContraptionPlaceBack");

    /** How many contraptions on a deck were stopped before a take-apart. */
    static int stopped;
    /** How many of those were stopped through their own controller. */
    static int byController;

    private DeckContraptions() {}

    /**
     * Stop every contraption running on this plot.
     *
     * Call this where a take-apart is about to remove the sub-level, so each
     * contraption's blocks are back on the train before it goes.
     *
     * @return how many contraptions were stopped
     */
    static int stopAll(ServerLevel level, ServerSubLevel sub) {
        // With the kill switch set, or when ServerThread.here turns the call down, nothing is
        // stopped and 0 is returned.
        if (OFF || !ServerThread.here(level, "stopping contraptions on a deck")) return 0;
        int n = 0;
        for (AbstractContraptionEntity running : onThePlot(level, sub)) {
            // The name is read before the try so the warning in the catch can still name the
            // contraption.
            String name = BuiltInRegistries.ENTITY_TYPE.getKey(running.getType()).toString();
            try {
                String how = stop(level, sub, running);
                // Both counts rise only after stop returns. A contraption whose stop threw is
                // logged below and left out of the count.
                n++;
                stopped++;
                TrainFunctionality.LOG.info(
                        "[CTF] disassembly: a {} running on the deck was stopped {} "
                                + "and its blocks put back on the train first, so they go to the station with it",
                        name, how);
            } catch (RuntimeException | LinkageError e) {
                TrainFunctionality.LOG.warn("[CTF] disassembly: could not stop the {} running on the deck "
                        + "- its blocks may be lost with the take-apart", name, e);
            }
        }
        return n;
    }

    /** True when a contraption that stopAll would stop is running on the plot. */
    static boolean anyRunning(ServerLevel level, ServerSubLevel sub) {
        return !OFF && !onThePlot(level, sub).isEmpty();
    }

    /**
     * The live contraptions on this plot, leaving out carriages and anything
     * this mod already links to a sub-level.
     *
     * The plot's own list is read; where that call is missing, the plot's
     * bounding box is searched instead for contraptions that Sable places in
     * this sub-level.
     */
    private static List<AbstractContraptionEntity> onThePlot(ServerLevel level, ServerSubLevel sub) {
        // Read from a copy of the plot's list.
        List<AbstractContraptionEntity> found = new ArrayList<>();
        List<Object> registered;
        try {
            // The loop below reads this copy and never the plot's own list.
            registered = new ArrayList<>(sub.getPlot().getContraptions());
        } catch (LinkageError e) {
            registered = new ArrayList<>();
            BoundingBox3ic b = sub.getPlot().getBoundingBox();
            // The plot's box counts whole blocks, so each max gets +1 to reach the far face. It
            // then grows by 2 to catch contraptions hanging over the edge. For example, minX 0 and
            // maxX 15 give x from -2 to 18.
            AABB box = new AABB(b.minX(), b.minY(), b.minZ(),
                    b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1).inflate(2.0);
            for (AbstractContraptionEntity c : level.getEntitiesOfClass(AbstractContraptionEntity.class, box))
                if (Sable.HELPER.getContaining(level, c.blockPosition()) == sub) registered.add(c);
        }
        for (Object k : registered) {
            // The registered list is typed as Object, so any entry that is not a contraption
            // entity is skipped.
            if (!(k instanceof AbstractContraptionEntity c)) continue;
            // Dead entities and train carriages are never stopped here.
            if (!c.isAlive() || c instanceof CarriageContraptionEntity) continue;
            // Contraptions that already have a link in SubLevelLinks are left out.
            if (SubLevelLinks.linkFor(c.getUUID()) != null) continue;
            found.add(c);
        }
        return found;
    }

    /** Stop one contraption: through its controller when that is safely ours, else itself. */
    private static String stop(ServerLevel level, ServerSubLevel sub, AbstractContraptionEntity running) {
        // The text "by itself" is compared at the end to build the combined wording.
        String how = "by itself";
        // This is declared outside the try so the catch can log the controller's position.
        BlockEntity controller = null;
        try {
            controller = controllerOf(level, running);
            // A controller in another sub-level or on the ground is never used. A controller that
            // is not an IControlContraption is used without the attachment check.
            if (controller != null
                    && Sable.HELPER.getContaining(level, controller.getBlockPos()) == sub
                    // Only a controller still attached to this contraption is asked to stop it.
                    && (!(controller instanceof IControlContraption control) || control.isAttachedTo(running))) {
                Method disassemble = disassembler(controller.getClass());
                if (disassemble != null) {
                    // A throw inside the method arrives as InvocationTargetException, a
                    // ReflectiveOperationException. It is caught below, and the contraption then
                    // stops itself.
                    disassemble.invoke(controller);
                    byController++;
                    how = "by its " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(controller.getType());
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            TrainFunctionality.LOG.warn("[CTF] disassembly: the controller {} of a contraption on the deck "
                    + "would not stop it; stopping the contraption itself",
                    controller == null ? "?" : controller.getBlockPos().toShortString(), e);
        }

        // Whatever the controller did, a contraption still alive is stopped itself.
        if (running.isAlive()) {
            // This runs whether or not the controller path threw or did nothing, so a live
            // contraption is always stopped here.
            running.disassemble();
            // For example, a controller that left the entity alive gives "by its <type>, then by
            // itself".
            how = how.equals("by itself") ? how : (how + ", then by itself");
        }
        return how;
    }

    /**
     * These maps are caches keyed by class. A ConcurrentHashMap cannot hold null, and
     * computeIfAbsent keeps nothing for a null result, so "no method" is stored as NONE.
     */
    private static final Map<Class<?>, Method> CONTROLLER_GETTERS = new ConcurrentHashMap<>();

    private static final Map<Class<?>, Method> DISASSEMBLERS = new ConcurrentHashMap<>();

    /**
     * NONE is compared by identity only and is never invoked.
     */
    private static final Method NONE;
    static {
        try { NONE = Object.class.getMethod("hashCode"); } // any Object method, only as the marker for "this class has none"
        catch (NoSuchMethodException e) { throw new IllegalStateException(e); } // cannot happen
    }

    /**
     * The block entity that controls a contraption, or null. The getter may
     * answer with the block entity itself or with its position.
     */
    private static BlockEntity controllerOf(ServerLevel level, AbstractContraptionEntity running)
            throws ReflectiveOperationException {
        // The lookup, and any warning it logs, happens once per contraption class.
        Method getter = CONTROLLER_GETTERS.computeIfAbsent(running.getClass(), DeckContraptions::findControllerGetter);
        if (getter == NONE) return null; // a kind with no controller getter is stopped by itself
        Object answer = getter.invoke(running);
        if (answer instanceof BlockEntity be) return be;
        // A position that is not loaded gives null instead of being read from the level.
        if (answer instanceof BlockPos pos && level.isLoaded(pos)) return level.getBlockEntity(pos);
        return null;
    }

    private static Method findControllerGetter(Class<?> type) {
        try {
            // Every ControlledContraptionEntity uses the getController declared on that class.
            // getDeclaredMethod plus setAccessible reaches it even if it is not public.
            if (ControlledContraptionEntity.class.isAssignableFrom(type)) {
                Method m = ControlledContraptionEntity.class.getDeclaredMethod("getController");
                m.setAccessible(true);
                return m;
            }
            // getMethod finds only public methods, inherited ones included. getController is tried
            // before getControllerPos.
            for (String name : new String[] {"getController", "getControllerPos"}) {
                try {
                    Method m = type.getMethod(name);
                    // A static method of this name would not answer for the given contraption, so
                    // it is skipped.
                    if (!Modifier.isStatic(m.getModifiers())) return m;
                } catch (NoSuchMethodException ignored) { }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            TrainFunctionality.LOG.warn("[CTF] cannot read the controller of {}; "
                    + "contraptions of this kind are stopped by themselves", type.getName(), e);
        }
        // NONE is cached too, so a class with no getter is searched and warned about only once.
        return NONE;
    }

    /** The controller's public, non-static disassemble method, looked up once per class; null if none. */
    private static Method disassembler(Class<?> type) {
        Method m = DISASSEMBLERS.computeIfAbsent(type, t -> {
            // disassembleForMovement is preferred. Plain disassemble is used only when it is
            // missing.
            for (String name : new String[] {"disassembleForMovement", "disassemble"}) {
                try {
                    Method found = t.getMethod(name);
                    if (!Modifier.isStatic(found.getModifiers())) return found;
                } catch (NoSuchMethodException | RuntimeException | LinkageError ignored) {
                    // try the next name
                }
            }
            return NONE;
        });
        // The marker is turned back into null for callers.
        return m == NONE ? null : m;
    }
}
