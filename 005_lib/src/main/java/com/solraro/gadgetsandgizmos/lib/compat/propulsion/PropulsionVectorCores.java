/*
 * Bridges to an optional propulsion mod's vector core item through reflection, so this code runs
 * whether or not that mod's classes are present. isVectorCore identifies the item by registry id.
 * isWorking and syncDepleted defer to the mod's static state methods when they are found, and
 * isWorking falls back to durability otherwise. Wear is tracked fractionally: wearPerTick turns
 * thrust into a rate, and wear adds that rate to the carried remainder, applies whole points as
 * durability damage and returns the fraction for the caller to pass back on the next tick.
 */
package com.solraro.gadgetsandgizmos.lib.compat.propulsion;

import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.Method;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

public final class PropulsionVectorCores {

    private static final ResourceLocation ITEM = ResourceLocation.fromNamespaceAndPath("createpropulsion", "vector_core");
    private static final String STATE =
            "dev.propulsionteam.propulsionsimulated.content.propulsion_core.VectorCoreState";
    private static final String CONFIG = "dev.propulsionteam.propulsionsimulated.PropulsionConfig";
    private static final double DEFAULT_OUTPUT_PN = 1000.0;
    /**
     * Caches the reflective lookup. volatile makes the record visible across threads, and two
     * threads racing here just build equivalent results.
     */
    private static volatile Methods methods;

    private PropulsionVectorCores() {
    }

    public static boolean isVectorCore(@Nullable ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && ITEM.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public static boolean isWorking(ItemStack stack) {
        if (!isVectorCore(stack)) {
            return false;
        }
        Method method = methods().working();
        if (method != null) {
            try {
                return Boolean.TRUE.equals(method.invoke(null, stack));
            } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                // Fall back to the item's damage value.
            }
        }
        // A non-damageable core always counts as working. Otherwise it stops one point short of
        // breaking, so with a max damage of 100 it works up to damage 98.
        return !stack.isDamageableItem() || stack.getDamageValue() < stack.getMaxDamage() - 1;
    }

    public static boolean syncDepleted(ItemStack stack, long gameTime) {
        Method method = isVectorCore(stack) ? methods().syncDepleted() : null;
        if (method == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(method.invoke(null, stack, gameTime));
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return false;
        }
    }

    public static double wearPerTick(double thrust) {
        if (thrust <= 0.0 || !Double.isFinite(thrust)) {
            return 0.0;
        }
        // Wear grows with thrust raised to the 0.7 power. At a thrust equal to the default output
        // of 1000, the rate is 1/20 = 0.05 per call.
        return Math.pow(thrust / outputPn(), 0.7) / 20.0;
    }

    /**
     * Adds fractional wear and returns only the remainder that Minecraft's
     * integer durability API could not yet apply.
     */
    public static double wear(ItemStack stack, ServerLevel level, double carried, double thrust) {
        // A negative carry is clamped to zero. A carry of 0.96 plus a rate of 0.05 gives 1.01,
        // which applies 1 point and returns about 0.01.
        double wear = Math.max(0.0, carried) + wearPerTick(thrust);
        int damage = (int) wear;
        // If the stack is not a vector core, nothing is applied and the whole sum is returned, so
        // the carry keeps growing.
        if (damage > 0 && isVectorCore(stack)) {
            stack.hurtAndBreak(damage, level, (ServerPlayer) null, item -> {
            });
            wear -= damage;
        }
        return wear;
    }

    @Nullable
    public static Vec3 centerOfMass(BlockEntity host) {
        if (!(SableLevelApi.containing(host) instanceof ServerSubLevel sub)) {
            return null;
        }
        Vector3dc com = sub.getMassTracker().getCenterOfMass();
        return com == null ? null : new Vec3(com.x(), com.y(), com.z());
    }

    private static double outputPn() {
        try {
            // Loads the config class without initializing it. The value is re-read on every call
            // rather than cached. A missing class, a missing field or a non-positive value all
            // fall back to the default output.
            Class<?> config = Class.forName(CONFIG, false, PropulsionVectorCores.class.getClassLoader());
            Object value = config.getField("VECTOR_CORE_OUTPUT_PN").get(null);
            Object resolved = value.getClass().getMethod("get").invoke(value);
            return resolved instanceof Number number && number.doubleValue() > 0.0
                    ? number.doubleValue() : DEFAULT_OUTPUT_PN;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return DEFAULT_OUTPUT_PN;
        }
    }

    private static Methods methods() {
        Methods res = methods;
        if (res != null) {
            return res;
        }
        // A missing class or method leaves its entry null, which the callers treat as absent. That
        // result is still cached, so the lookup is never retried.
        Method working = null;
        Method sync = null;
        try {
            Class<?> state = Class.forName(STATE, false,
                    PropulsionVectorCores.class.getClassLoader());
            working = state.getMethod("isWorking", ItemStack.class);
            sync = state.getMethod("syncDepleted", ItemStack.class, long.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        res = new Methods(working, sync);
        methods = res;
        return res;
    }

    private record Methods(@Nullable Method working, @Nullable Method syncDepleted) {
    }
}
