/*
 * Every Selector instance gets its own ModelConditionCache. Selector.getPredicate's call to
 * Condition.getPredicate is wrapped to go through that cache, with the original call supplied as
 * the way to compile a new predicate. ModelConditionCache.getIfReusable decides whether a stored
 * predicate is returned or rebuilt.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.solraro.gadgetsandgizmos.lib.client.render.ModelConditionCache;

import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.multipart.Condition;
import net.minecraft.client.renderer.block.model.multipart.Selector;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes a multipart selector's condition predicate through a per-selector
 * cache, falling back to the original compilation when needed.
 */
@Mixin(Selector.class)
public abstract class MultipartSelectorPredicateMixin {

    @Unique
    private final ModelConditionCache gadgetsngizmos$predicates = new ModelConditionCache();

    @WrapOperation(method = "getPredicate",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/block/model/multipart/Condition;"
                            + "getPredicate(Lnet/minecraft/world/level/block/state/StateDefinition;)"
                            + "Ljava/util/function/Predicate;"),
            require = 0)
    private Predicate<BlockState> gadgetsngizmos$compiledPredicate(Condition condition,
            StateDefinition<Block, BlockState> definition,
            Operation<Predicate<BlockState>> original) {
        // The lambda forwards source and schema to original.call, so whatever arguments the cache
        // supplies reach vanilla Condition.getPredicate. With require = 0, if the call is not
        // found, nothing is wrapped and vanilla compiles as usual.
        return gadgetsngizmos$predicates.getIfReusable(condition, definition,
                (source, schema) -> (Predicate) original.call(source, schema));
    }
}
