/*
 * Keeps a global registry of predicates over schedule item stacks, keyed by schedule entry type
 * id; a type with no predicate is allowed on every schedule. The concurrent map lets registration
 * and lookups run on different threads.
 */
package com.solraro.gadgetsandgizmos.lib.create.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.createmod.catnip.data.Pair;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Limits which schedule entry types are offered for a given schedule item. */
public final class ScheduleEntryScopes {
    private static final Map<ResourceLocation, Predicate<ItemStack>> SCOPES = new ConcurrentHashMap<>();

    private ScheduleEntryScopes() {}

    /** Restricts a type to matching schedules; predicates for the same type are combined with or. */
    public static void restrict(ResourceLocation typeId, Predicate<ItemStack> schedules) {
        Objects.requireNonNull(typeId, "typeId");
        Objects.requireNonNull(schedules, "schedules");
        // A second restriction for the same id is OR-ed with the first, so it widens which
        // schedules are accepted.
        SCOPES.merge(typeId, schedules, Predicate::or);
    }

    /** True when the type is unrestricted or its scope accepts the schedule. */
    public static boolean allows(ResourceLocation typeId, ItemStack schedule) {
        // A null type id is treated as unrestricted.
        if (typeId == null)
            return true;
        Predicate<ItemStack> scope = SCOPES.get(typeId);
        // A null schedule is tested as ItemStack.EMPTY, so predicates never see null.
        return scope == null || scope.test(schedule == null ? ItemStack.EMPTY : schedule);
    }

    /** Drops types the schedule does not allow; returns the original list when nothing is removed. */
    public static <T> List<Pair<ResourceLocation, T>> filter(List<Pair<ResourceLocation, T>> types,
                                                             ItemStack schedule) {
        // With no scopes registered nothing can be filtered, so the input, including null, is
        // returned unchanged.
        if (types == null || SCOPES.isEmpty())
            return types;
        List<Pair<ResourceLocation, T>> res = new ArrayList<>(types.size());
        for (Pair<ResourceLocation, T> type : types)
            if (allows(type.getFirst(), schedule))
                res.add(type);
        // res only ever holds elements of types, so equal sizes mean nothing was dropped.
        return res.size() == types.size() ? types : res;
    }
}
