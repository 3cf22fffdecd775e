/*
 * Drives another mod's LIDAR block entity through reflection. It finds LIDARs by class name, reads
 * and writes their detection settings and filter stacks, and works out what the beam hits and the
 * redstone signal. lastHit uses the sweep recorded through LidarHitCache while it is at most
 * STALE_TICKS old. Otherwise, on the server thread only, it runs the LIDAR's own raycast and
 * stores the result per block entity per game tick. All reflective calls go through call, get and
 * invoke, which turn missing methods and failed calls into null or false, and setters refuse
 * client-side levels.
 */
package com.solraro.gadgetsandgizmos.lib.compat.propulsion;

import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelBlockEntityCollector;
import com.solraro.gadgetsandgizmos.lib.util.ReflectionMethods;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Optional bridge to Propulsion Simulated's LIDAR block entity. A fresh cached
 * sweep is read when present; otherwise the LIDAR's own raycast is invoked,
 * at most once per LIDAR per tick. Reflection keeps the mod optional.
 */
public final class PropulsionLidarAccess {
    /**
     * Matched by name only, so the class never has to be loaded to recognise a LIDAR.
     */
    private static final String LIDAR =
        "dev.propulsionteam.propulsionsimulated.content.lidar.LidarBlockEntity";
    /**
     * List order fixes the bit positions in Settings.detection; reordering changes what stored
     * values mean.
     */
    public static final List<String> DETECTIONS = List.of(
        "blocks", "fluids", "non_solid", "see_through", "entities", "players", "ships",
        "own_ship", "precise"
    );
    public static final int FILTER_SLOTS = 14;
    public static final double RANGE = 64.0;
    // How many ticks a cached sweep stays trusted before sweeping ourselves.
    private static final long STALE_TICKS = 2;

    /**
     * Null until the first check; two threads racing only repeat the same lookup and store the
     * same answer.
     */
    private static volatile Boolean available;
    /**
     * Weak keys let removed block entities be collected; every access is synchronized because
     * WeakHashMap is not thread-safe.
     */
    private static final Map<BlockEntity, Sweep> SWEEPS = new WeakHashMap<>();

    private PropulsionLidarAccess() {}

    public static boolean available() {
        var res = available;
        if (res != null) return res;
        try {
            // Passing false only locates the class without running its static initializers; a
            // LinkageError also counts as unavailable.
            Class.forName(LIDAR, false, PropulsionLidarAccess.class.getClassLoader());
            res = true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            res = false;
        }
        available = res;
        return res;
    }

    // Detection bit positions follow the order of DETECTIONS.
    public record Settings(int detection, boolean exclude, boolean binary, boolean inverted) {
        public boolean detects(String id) {
            var bit = DETECTIONS.indexOf(id);
            // Example: "entities" has index 4, so its bit is 16, and a detection of 17 detects
            // both blocks and entities; an unknown id detects nothing.
            return bit >= 0 && (detection & 1 << bit) != 0;
        }

        public Settings withDetection(String id, boolean enabled) {
            var bit = DETECTIONS.indexOf(id);
            if (bit < 0) return this;
            // Example: enabling "fluids" on 0 gives 2, and disabling it clears bit 1 again; an
            // unknown id returns this same record.
            return new Settings(enabled ? detection | 1 << bit : detection & ~(1 << bit),
                exclude, binary, inverted);
        }

        public Settings withExclude(boolean value) {
            return new Settings(detection, value, binary, inverted);
        }

        public Settings withBinary(boolean value) {
            return new Settings(detection, exclude, value, inverted);
        }

        public Settings withInverted(boolean value) {
            return new Settings(detection, exclude, binary, value);
        }
    }

    public record Hit(double distance, Vec3 position, String type,
                      @Nullable BlockPos blockPos, @Nullable String id, @Nullable String name,
                      @Nullable UUID entityId, @Nullable UUID shipId, @Nullable String shipName) {}

    private record Sweep(long tick, @Nullable Object hit) {}

    public static boolean isLidar(@Nullable Object target) {
        // Walks the superclass chain so subclasses of the LIDAR class also count.
        for (var type = target == null ? null : target.getClass();
             type != null; type = type.getSuperclass()) {
            if (type.getName().equals(LIDAR)) return true;
        }
        return false;
    }

    public static List<BlockEntity> lidars(@Nullable Object subLevel) {
        return SubLevelBlockEntityCollector.getBlockEntities(subLevel,
            PropulsionLidarAccess::isLidar);
    }

    public static Settings settings(BlockEntity lidar) {
        // A missing or non-numeric detection reads as 0, and missing flags read as false.
        return new Settings((int) number(call(lidar, "getDetection"), 0),
            bool(call(lidar, "isExclude")), bool(call(lidar, "isBinary")),
            bool(call(lidar, "isInverted")));
    }

    public static boolean apply(BlockEntity lidar, Settings settings) {
        if (!isLidar(lidar) || lidar.getLevel() == null || lidar.getLevel().isClientSide)
            return false;
        var method = ReflectionMethods.find(lidar.getClass(), "applySettings",
            int.class, boolean.class, boolean.class, boolean.class);
        // Gives false when applySettings can't be found or the call throws.
        return invoke(lidar, method, settings.detection(), settings.exclude(),
            settings.binary(), settings.inverted());
    }

    public static int signal(BlockEntity lidar) {
        // While the LIDAR's own sweep is fresh, its own signal is used as-is.
        if (ownSweepFresh(lidar)) return (int) number(call(lidar, "getSignal"), 0);
        var level = lidar.getLevel();
        if (level != null && !level.isClientSide) {
            var settings = settings(lidar);
            var hit = lastHit(lidar);
            // Example: a hit at distance 32 gives 15 - (int) 7.5 = 8; at 64 it gives 0, clamped up
            // to 1, so any hit is at least 1, binary is 15 and no hit is 0.
            var value = hit == null ? 0 : settings.binary() ? 15
                : Mth.clamp(15 - (int) (15.0 * hit.distance() / RANGE), 1, 15);
            // Inverting mirrors the value, so no hit gives 15 and the strongest hit gives 0.
            return settings.inverted() ? 15 - value : value;
        }
        // Client-side or levelless LIDARs fall back to the stored signal.
        return (int) number(call(lidar, "getSignal"), 0);
    }

    @Nullable
    public static Direction facing(BlockEntity lidar) {
        return call(lidar, "getFacing") instanceof Direction dir ? dir : null;
    }

    public static List<ItemStack> filter(BlockEntity lidar) {
        var res = new ArrayList<ItemStack>();
        // If the getter is missing, every slot reads null and the result is an empty list.
        var method = ReflectionMethods.find(lidar.getClass(), "getFilterStack", int.class);
        for (int i = 0; i < FILTER_SLOTS; i++) {
            if (get(lidar, method, i) instanceof ItemStack stack && !stack.isEmpty())
                res.add(stack.copy());
        }
        return res;
    }

    public static boolean setFilter(BlockEntity lidar, List<ItemStack> filter) {
        if (!isLidar(lidar) || lidar.getLevel() == null || lidar.getLevel().isClientSide)
            return false;
        var method = ReflectionMethods.find(lidar.getClass(), "setFilterStack",
            int.class, ItemStack.class);
        if (method == null) return false;
        for (int i = 0; i < FILTER_SLOTS; i++) {
            // Slots past the list's end and null entries are cleared with EMPTY; entries past
            // FILTER_SLOTS are ignored.
            var stack = i < filter.size() && filter.get(i) != null
                ? filter.get(i) : ItemStack.EMPTY;
            invoke(lidar, method, i, stack);
        }
        // Per-slot failures are not checked; true only means the setter was found.
        return true;
    }

    /** The target the beam currently hits, or null when none is hit or it can't be determined. */
    @Nullable
    public static Hit lastHit(BlockEntity lidar) {
        var level = lidar.getLevel();
        if (level == null || !isLidar(lidar)) return null;
        if (ownSweepFresh(lidar)) {
            // ownSweepFresh is true only for LidarHitCache instances, so the cast holds here.
            return convert(((LidarHitCache) lidar).gadgetsngizmos$lidarHit());
        }
        // The reflective raycast runs only on the server thread; any other caller gets null.
        if (level.isClientSide || level.getServer() == null
            || !level.getServer().isSameThread()) return null;
        var now = level.getGameTime();
        Sweep sweep;
        // The lock covers only the map access, so the raycast itself runs outside it.
        synchronized (SWEEPS) {
            sweep = SWEEPS.get(lidar);
        }
        // A null hit is stored too, so a tick with nothing in the beam still costs one raycast at
        // most.
        if (sweep == null || sweep.tick() != now) {
            sweep = new Sweep(now, sweep(lidar));
            synchronized (SWEEPS) {
                SWEEPS.put(lidar, sweep);
            }
        }
        return convert(sweep.hit());
    }

    private static boolean ownSweepFresh(BlockEntity lidar) {
        if (!(lidar instanceof LidarHitCache cache)) return false;
        var level = lidar.getLevel();
        if (level == null) return false;
        var tick = cache.gadgetsngizmos$lidarHitTick();
        // Example: a sweep taken at tick 100 is fresh at 102 and stale at 103.
        return tick != Long.MIN_VALUE && level.getGameTime() - tick <= STALE_TICKS;
    }

    @Nullable
    private static Object sweep(BlockEntity lidar) {
        var settings = settings(lidar);
        // With none of blocks, entities or players enabled, the raycast is skipped and no hit is
        // reported.
        if (!settings.detects("blocks") && !settings.detects("entities")
            && !settings.detects("players")) return null;
        var options = call(lidar, "redstoneOptions");
        if (options == null) return null;
        // The raycast overload is looked up by the runtime class of the options object.
        return get(lidar,
            ReflectionMethods.find(lidar.getClass(), "raycast", options.getClass()), options);
    }

    @Nullable
    private static Hit convert(@Nullable Object raw) {
        if (raw == null) return null;
        // The NaN fallback makes a missing distance fail the finiteness check below.
        var distance = number(call(raw, "distance"), Double.NaN);
        if (!(call(raw, "position") instanceof Vec3 position) || !Double.isFinite(distance))
            return null;
        // Stored as an immutable position so later changes to the source can't alter the Hit.
        var blockPos = call(raw, "blockPos") instanceof BlockPos block
            ? block.immutable() : null;
        var subLevel = call(raw, "subLevel");
        // Without a sub-level, both ship fields stay null.
        var shipId = call(subLevel, "getUniqueId") instanceof UUID id ? id : null;
        var shipName = call(subLevel, "getName") instanceof String name ? name : null;
        var ship = bool(call(raw, "ship"));
        // A block-state hit is named by its registry id and typed "subLevel" when the ship flag is
        // set.
        if (call(raw, "state") instanceof BlockState state) {
            var id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            return new Hit(distance, position, ship ? "subLevel" : "block", blockPos, id,
                null, null, shipId, shipName);
        }
        var entity = call(raw, "entity");
        if (entity != null) {
            // The entity's own kind string is used as the type, defaulting to "entity".
            var type = call(entity, "kind") instanceof String kind ? kind : "entity";
            var id = call(entity, "type") instanceof String typeText ? typeText : null;
            var name = call(entity, "name") instanceof String nameText ? nameText : null;
            var entityId = call(entity, "id") instanceof UUID uuid ? uuid : null;
            return new Hit(distance, position, type, blockPos, id, name, entityId, shipId, shipName);
        }
        // Neither a block state nor an entity: only position, distance and any ship details are
        // kept.
        return new Hit(distance, position, ship ? "subLevel" : "unknown", blockPos, null, null,
            null, shipId, shipName);
    }

    @Nullable
    private static Object call(@Nullable Object target, String name) {
        if (target == null) return null;
        return get(target, ReflectionMethods.find(target.getClass(), name, 0));
    }

    @Nullable
    private static Object get(Object target, @Nullable Method method, Object... args) {
        if (method == null) return null;
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return null;
        }
    }

    private static boolean invoke(Object target, @Nullable Method method, Object... args) {
        if (method == null) return false;
        try {
            method.invoke(target, args);
            return true;
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return false;
        }
    }

    private static double number(@Nullable Object value, double fallback) {
        return value instanceof Number num ? num.doubleValue() : fallback;
    }

    private static boolean bool(@Nullable Object value) {
        // Only a Boolean true counts; null and any other type read as false.
        return value instanceof Boolean flag && flag;
    }
}
