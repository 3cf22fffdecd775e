/*
 * Caches compiled block-state predicates for multipart model conditions, keyed first by condition
 * object identity and then by state definition. getIfReusable decides once per condition instance,
 * through canReuse, whether that condition may be cached. Reusable conditions go through get; the
 * others are compiled by the caller's compiler on every call. Both maps are guarded by the
 * instance lock, and clear empties them together.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.multipart.AndCondition;
import net.minecraft.client.renderer.block.model.multipart.Condition;
import net.minecraft.client.renderer.block.model.multipart.KeyValueCondition;
import net.minecraft.client.renderer.block.model.multipart.OrCondition;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * Identity-keyed cache of compiled multipart condition predicates, per state definition.
 *
 * <p>Only conditions accepted by {@link #canReuse(Condition)} are shared: {@code TRUE},
 * {@code FALSE}, key/value conditions, and and/or trees built from these. Any other condition
 * is compiled fresh every time.
 */
public final class ModelConditionCache {
    private final Map<Condition, Map<StateDefinition<Block, BlockState>, Predicate<BlockState>>> compiled =
        new IdentityHashMap<>();
    /**
     * Memo of canReuse results per condition instance, since the check walks whole trees.
     */
    private final Map<Condition, Boolean> reusable = new IdentityHashMap<>();

    public Predicate<BlockState> getIfReusable(
        Condition condition,
        StateDefinition<Block, BlockState> definition,
        BiFunction<Condition, StateDefinition<Block, BlockState>, Predicate<BlockState>> compiler) {
        Objects.requireNonNull(condition, "condition");
        Objects.requireNonNull(compiler, "compiler");
        boolean reuse;
        // Only the memo lookup is locked. A non-reusable condition is compiled outside the lock,
        // while a reusable one is compiled inside get, under the lock.
        synchronized (this) {
            Boolean known = reusable.get(condition);
            if (known == null) {
                known = canReuse(condition);
                reusable.put(condition, known);
            }
            reuse = known;
        }
        return reuse ? get(condition, definition, compiler) : compiler.apply(condition, definition);
    }

    public synchronized Predicate<BlockState> get(
        Condition condition,
        StateDefinition<Block, BlockState> definition,
        BiFunction<Condition, StateDefinition<Block, BlockState>, Predicate<BlockState>> compiler) {
        Objects.requireNonNull(condition, "condition");
        Objects.requireNonNull(compiler, "compiler");
        Map<StateDefinition<Block, BlockState>, Predicate<BlockState>> definitions = compiled.get(condition);
        Predicate<BlockState> predicate = definitions == null ? null : definitions.get(definition);
        if (predicate != null) return predicate;

        predicate = compiler.apply(condition, definition);
        // A null result is returned but not stored, so the compiler runs again on the next call.
        if (predicate != null) compiled.computeIfAbsent(condition, ignored -> new IdentityHashMap<>()).put(definition, predicate);
        return predicate;
    }

    public static boolean canReuse(Condition condition) {
        if (condition == null) return false;
        // Exact class checks, so subclasses of these condition types are never treated as
        // reusable.
        if (condition == Condition.TRUE || condition == Condition.FALSE || condition.getClass() == KeyValueCondition.class) {
            return true;
        }
        if (condition.getClass() != AndCondition.class && condition.getClass() != OrCondition.class
            || !(condition instanceof MultipartConditionTree tree)) {
            return false;
        }

        Iterable<? extends Condition> children = tree.gadgetsngizmos$conditionChildren();
        // Children that are not a Collection make the whole tree non-reusable; otherwise every
        // child must pass recursively. For example, an and of two key/value conditions is
        // reusable, but one holding any other condition is not.
        if (!(children instanceof Collection<? extends Condition>)) return false;
        for (Condition child : children) {
            if (!canReuse(child)) return false;
        }
        return true;
    }

    public synchronized void clear() {
        compiled.clear();
        reusable.clear();
    }
}
