package calvobex.client;

import com.simibubi.create.CreateClient;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;

import calvobex.ClientLinks;
import calvobex.TrainFunctionality;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * One line per train with at least two carriages: is there a client entity for both ends of
 * every joint, and is each end a buildable sub-level or an ordinary Create carriage?
 *
 * <p>Decides nothing: if the data is whole, a missing bungee is a drawing problem, and
 * {@code -Dctf.noRenderTakeover=true} tells whether this mod is the reason.
 */
public final class CouplingDiag {
    private CouplingDiag() {}

    /**
     * Ids of trains already reported. Each train is reported once until forget() clears the set.
     */
    private static final Set<UUID> TOLD = ConcurrentHashMap.newKeySet();

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        try {
            for (Train train : CreateClient.RAILWAYS.trains.values()) {
                // Trains with fewer than two carriages are skipped before being added to TOLD, so
                // they get reported once they reach two.
                if (train.carriages == null || train.carriages.size() < 2) continue;
                // A train is marked as told even if its entities are still missing, so an early
                // MISSING line is not repeated later.
                if (TOLD.add(train.id) == false) continue;
                StringBuilder joints = new StringBuilder();
                boolean anyIncomplete = false;
                // Joint i joins carriages i-1 and i. For example, 3 carriages give joints 0+1 and
                // 1+2.
                for (int i = 1; i < train.carriages.size(); i++) {
                    Carriage left = train.carriages.get(i - 1);
                    Carriage right = train.carriages.get(i);
                    Entity a = clientEntity(left, mc);
                    Entity b = clientEntity(right, mc);
                    boolean both = a != null && b != null;
                    anyIncomplete |= both == false;
                    if (joints.length() > 0) joints.append("; ");
                    joints.append("carriages ").append(i - 1).append("+").append(i).append(": ")
                            .append(both ? "both entities present" : "MISSING (" + (a == null ? "the first" : "the second") + " has no client entity)");
                    if (a != null) {
                        joints.append(", first is ")
                                .append(ClientLinks.plotOriginOf(a.getId()) != null ? "a buildable sub-level" : "an ordinary Create carriage");
                    }
                    if (b != null) {
                        joints.append(", second is ")
                                .append(ClientLinks.plotOriginOf(b.getId()) != null ? "a buildable sub-level" : "an ordinary Create carriage");
                    }
                }
                TrainFunctionality.LOG.info("[CTF] couplings: train {} has {} carriages | {} | Create {} draw the bungees between them{}",
                        train.id, train.carriages.size(), joints,
                        anyIncomplete ? "CANNOT" : "HAS everything it needs to",
                        anyIncomplete ? "" : " (so if none are drawn, it is the drawing and not the data - "
                                + "try -Dctf.noRenderTakeover=true to see whether this mod is the reason)");
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Diagnostic only; any failure reading Create's state is ignored.
        }
    }

    /**
     * The client entity for one carriage, or {@code null} if there is none. Read by reflection
     * from the dimensional carriage's {@code entity} field, which holds a weak reference.
     */
    private static Entity clientEntity(Carriage carriage, Minecraft mc) {
        try {
            Object dimensionalCarriage = carriage.getDimensional(mc.level);
            if (dimensionalCarriage == null) return null;
            // getDeclaredField looks only at the runtime class itself, not its superclasses. If
            // the field is missing, the exception is caught and the result is null.
            Field f = dimensionalCarriage.getClass().getDeclaredField("entity");
            f.setAccessible(true);
            Object ref = f.get(dimensionalCarriage);
            // A cleared weak reference, or anything that is not an Entity, gives null.
            return ref instanceof WeakReference<?> wr && wr.get() instanceof Entity e ? e : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    public static void forget() {
        TOLD.clear();
    }
}
