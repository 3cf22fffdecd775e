/*
 * Applies to both AndCondition and OrCondition and implements MultipartConditionTree by exposing
 * each one's conditions field. Callers can then walk the children of either composite through one
 * interface, with the override bound to a generated accessor.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.client.render.MultipartConditionTree;

import net.minecraft.client.renderer.block.model.multipart.AndCondition;
import net.minecraft.client.renderer.block.model.multipart.Condition;
import net.minecraft.client.renderer.block.model.multipart.OrCondition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin({AndCondition.class, OrCondition.class})
public interface MultipartConditionChildrenAccessor extends MultipartConditionTree {

    @Override
    @Accessor("conditions")
    Iterable<? extends Condition> gadgetsngizmos$conditionChildren();
}
