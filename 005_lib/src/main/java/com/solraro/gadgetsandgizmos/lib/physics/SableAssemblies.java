/*
 * Adapts Sable's assembly types to this library's. Bounds become a point predicate through
 * contains, and an AssemblyTransform is wrapped as a BlockAssemblyTransform that forwards both the
 * level and the position mapping. The wrapper returns the Sable transform as its token. Two
 * wrappers around the same transform are therefore distinct objects but share one token.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3dc;

public final class SableAssemblies {
	private SableAssemblies() {
	}

	/** Adapts Sable's bounds to a position predicate. */
	public static Predicate<Vector3dc> bounds(BoundingBox3ic bounds) {
		return bounds::contains;
	}

	/** Wraps Sable's assembly transform; the wrapped transform serves as the token. */
	public static BlockAssemblyTransform transform(SubLevelAssemblyHelper.AssemblyTransform transform) {
		return new BlockAssemblyTransform() {
			@Override
			public ServerLevel getLevel() {
				return transform.getLevel();
			}

			@Override
			public BlockPos apply(BlockPos pos) {
				return transform.apply(pos);
			}

			@Override
			public Object token() {
				return transform;
			}
		};
	}
}
