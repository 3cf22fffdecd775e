/*
 * Lets callers walk a multipart condition's nested child conditions as a tree.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import net.minecraft.client.renderer.block.model.multipart.Condition;

public interface MultipartConditionTree {
    Iterable<? extends Condition> gadgetsngizmos$conditionChildren();
}
