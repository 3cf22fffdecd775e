/*
 * Maps block positions during an assembly. It also exposes the server level the mapping acts in,
 * and a token that lets a wrapper stand in for the transform it wraps when transforms are
 * compared.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Position transform applied during a block assembly. */
public interface BlockAssemblyTransform extends UnaryOperator<BlockPos> {
	ServerLevel getLevel();

	/** Identity token of the underlying transform; defaults to this transform itself. */
	default Object token() { return this; }
}
