/*
 * Exposes a hot-air burner block entity as a buoyancy control probe, reading its state only
 * through reflection. createProbes wraps a matching block entity that also implements
 * LiftingGasControl in a BurnerSource, whose sample, applyVolume, restore and responseTimeSeconds
 * the buoyancy control then calls. Reflection lookups are cached per runtime class: METHODS keeps
 * public no-argument methods by name, and VOLUME keeps the hotAirAmountBehaviour field. sample
 * caches its result for one game tick and splits a shared balloon's capacity and fill among its
 * heaters. Missing methods, failed calls and non-finite or negative numbers fall back to null or
 * zero instead of throwing.
 */
package com.solraro.gadgetsandgizmos.lib.compat.aeronautics;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalTypeMatcher;
import com.solraro.gadgetsandgizmos.lib.control.LiftingGasControl;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;
import com.solraro.gadgetsandgizmos.lib.scm.ScmBuoyancyControl;
import com.solraro.gadgetsandgizmos.lib.scm.ScmControlProbe;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Maps Simulated Aeronautics' hot-air burner accessors onto the buoyancy control API through reflection.
 */
public final class AeronauticsHotAirApi
{
    private static final OptionalTypeMatcher BURNER = new OptionalTypeMatcher("dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner.HotAirBurnerBlockEntity");
    /**
     * Per-class map of method name to lookup result; an empty Optional records a name already
     * found missing, so getMethod is not retried for it.
     */
    private static final ClassValue<Map<String, Optional<Method>>> METHODS = new ClassValue<>()
    {
        @Override
        protected Map<String, Optional<Method>> computeValue(final Class<?> type)
        {
            return new ConcurrentHashMap<>();
        }
    };
    private static final ClassValue<Optional<Field>> VOLUME = new ClassValue<>()
    {
        @Override
        protected Optional<Field> computeValue(final Class<?> type)
        {
            // getDeclaredField only sees fields declared on that exact class, so the search climbs
            // superclasses until the field is found or the hierarchy ends.
            Class<?> current = type;
            while (current != null)
            {
                try
                {
                    final Field field = current.getDeclaredField("hotAirAmountBehaviour");
                    // trySetAccessible returns false rather than throwing when access is refused;
                    // the empty result then makes maximumVolume report 0.
                    return field.trySetAccessible() ? Optional.of(field) : Optional.empty();
                }
                catch (final NoSuchFieldException ignored)
                {
                    current = current.getSuperclass();
                }
            }
            return Optional.empty();
        }
    };

    private AeronauticsHotAirApi() {}
    /**
     * Yields a one-probe list only when the burner type matches and the entity also implements
     * LiftingGasControl; anything else, including null, gives an empty list.
     */
    public static List<ScmControlProbe> createProbes(@Nullable final BlockEntity blockEntity, final String adapterId)
    {
        return BURNER.test(blockEntity) && blockEntity instanceof LiftingGasControl
                ? List.of(new ScmBuoyancyControl(adapterId, new BurnerSource(blockEntity, (LiftingGasControl) blockEntity)))
                : List.of();
    }

    private static final class BurnerSource implements ScmBuoyancyControl.Source
    {
        private final BlockEntity burner;
        private final LiftingGasControl control;
        /**
         * With cached still null, the first sample call always computes, whatever the tick.
         */
        private long sampledAt = Long.MIN_VALUE;
        private ScmBuoyancyControl.Sample cached;

        private BurnerSource(final BlockEntity burner, final LiftingGasControl control)
        {
            this.burner = burner;
            this.control = control;
        }

        @Override
        public boolean isAvailable() { return !burner.isRemoved() && burner.getLevel() != null; }

        @Override
        public void applyVolume(final double volume)
        {
            // Writes only on the server side and only while the burner is still placed in a level;
            // client-side calls do nothing.
            if (isAvailable() && !burner.getLevel().isClientSide) control.setControlledGasVolume(volume);
        }

        @Override
        public void restore() { control.clearControlledGasVolume(); }

        @Override
        public double responseTimeSeconds()
        {
            final Object gas = invoke(burner, "getLiftingGasType");
            // Takes the slower of filling and emptying time and scales it by 0.05, so 40 and 100
            // give 5.0; with no gas type both inner calls return null and the result is 0.
            return Math.max(number(invoke(gas, "getFillingTime")), number(invoke(gas, "getEmptyingTime"))) * 0.05d;
        }

        @Override
        public ScmBuoyancyControl.Sample sample()
        {
            // Game time is the cache key, so repeated calls in one tick return the same Sample
            // object.
            final long tick = burner.getLevel() == null ? Long.MIN_VALUE : burner.getLevel().getGameTime();
            if (cached != null && sampledAt == tick) return cached;
            sampledAt = tick;

            final Object balloon = invoke(burner, "getBalloon");
            final double maximum = maximumVolume(burner);
            // Without a balloon the burner gets its whole maximum as available volume, zero
            // current volume, and its block centre as position.
            double available = maximum;
            double current = 0d;
            Vec3 position = burner.getBlockPos().getCenter();
            if (balloon != null)
            {
                if (invoke(balloon, "getCenter") instanceof final Vec3 center) position = center;
                double total = maximum;
                if (invoke(balloon, "getHeaters") instanceof final Collection<?> heaters)
                {
                    for (final Object heater : heaters)
                    {
                        // Compared by identity so this burner, already counted in total, is not
                        // added twice.
                        if (heater == burner) continue;
                        // Other burners count by their configured maximum; any other heater counts
                        // by its gas output.
                        total += BURNER.test(heater) ? maximumVolume(heater) : number(invoke(heater, "getGasOutput"));
                    }
                }
                final double capacity = number(invoke(balloon, "getCapacity"));
                available = ScmBuoyancyControl.volumeShare(maximum, capacity, total);
                // Example: maximum 200 with other heaters adding 300 gives total 500 and share
                // 0.4, so a filled volume of 1000 becomes current 400; a zero total gives share 0.
                final double share = total <= 0d ? 0d : maximum / total;
                current = number(invoke(balloon, "getTotalFilledVolume")) * share;
            }

            final SubLevel subLevel = SableLevelApi.containing(burner);
            // Gravity and air pressure are looked up at the point returned by toWorldPosition
            // rather than at the raw position.
            final Vec3 world = SableTransformApi.toWorldPosition(subLevel, position);
            final Vector3d gravity = burner.getLevel() == null
                    ? new Vector3d()
                    : DimensionPhysicsData.getGravity(burner.getLevel(), new Vector3d(world.x, world.y, world.z));
            final double pressure = burner.getLevel() == null
                    ? 0d
                    : DimensionPhysicsData.getAirPressure(burner.getLevel(), new Vector3d(world.x, world.y, world.z));
            final double liftStrength = number(invoke(invoke(burner, "getLiftingGasType"), "getLiftStrength"));
            // Lift points against gravity, turned back into the sub-level's frame by
            // toLocalDirection.
            final Vec3 liftDirection = SableTransformApi.toLocalDirection(subLevel, new Vec3(-gravity.x, -gravity.y, -gravity.z));
            cached = new ScmBuoyancyControl.Sample(
                    available,
                    current,
                    liftStrength * gravity.length() * (pressure < 1.0E-5d ? 0d : pressure),
                    liftDirection,
                    position);
            return cached;
        }
    }

    /**
     * Reads the ScrollValueBehaviour value clamped to zero or above; a missing field, another type
     * or a failed read gives 0.
     */
    private static double maximumVolume(final Object burner)
    {
        try
        {
            final Field field = VOLUME.get(burner.getClass()).orElse(null);
            return field != null && field.get(burner) instanceof final ScrollValueBehaviour volume
                    ? Math.max(0d, volume.value)
                    : 0d;
        }
        catch (final IllegalAccessException ignored)
        {
            return 0d;
        }
    }

    /**
     * Only public no-argument methods are found; a null target, a missing method or a failing call
     * returns null, which lets calls nest safely as invoke(invoke(...)).
     */
    @Nullable
    private static Object invoke(@Nullable final Object target, final String name)
    {
        if (target == null) return null;
        final Method method = METHODS.get(target.getClass()).computeIfAbsent(name, key ->
        {
            try
            {
                return Optional.of(target.getClass().getMethod(key));
            }
            catch (final NoSuchMethodException ignored)
            {
                return Optional.empty();
            }
        }).orElse(null);
        if (method == null) return null;
        try
        {
            return method.invoke(target);
        }
        catch (final ReflectiveOperationException ignored)
        {
            return null;
        }
    }

    /**
     * Non-numbers, NaN and infinities become 0, and negatives are clamped to 0.
     */
    private static double number(@Nullable final Object value) { return value instanceof final Number number && Double.isFinite(number.doubleValue()) ? Math.max(0d, number.doubleValue()) : 0d; }
}
