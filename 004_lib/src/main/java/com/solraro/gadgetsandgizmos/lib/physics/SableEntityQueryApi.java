/*
 * Collects the entities inside a box of a level without including Sable sub-levels. It reads the
 * level's entity getter through a mixin accessor and uses Sable's sub-level-ignoring lookup when
 * that getter is Sable's inclusive one. Part entities are then checked on their own against the
 * same box and filter.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import com.solraro.gadgetsandgizmos.lib.mixin.LevelEntityQueryAccess;

import dev.ryanhcode.sable.util.SubLevelInclusiveLevelEntityGetter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.entity.PartEntity;

/** Entity queries that bypass Sable's sub-level-inclusive entity lookup. */
public final class SableEntityQueryApi {
	private SableEntityQueryApi() { }

	/** Returns entities and part entities inside the supplied box that pass the filter, ignoring sub-levels. */
	public static List<Entity> localEntities(Level level, AABB bounds, Predicate<? super Entity> filter) {
		// Any null argument gives an immutable empty list; otherwise the caller gets a new mutable
		// list.
		if (level == null || bounds == null || filter == null)
			return List.of();
		List<Entity> res = new ArrayList<>();
		Consumer<Entity> collect = entity -> { if (filter.test(entity)) res.add(entity); };
		// The cast expects the level to implement the mixin accessor interface, and throws
		// ClassCastException if it does not.
		LevelEntityGetter<Entity> getter = ((LevelEntityQueryAccess) level).gadgetsngizmos$entityGetter();
		// Only Sable's inclusive getter can skip sub-levels, so any other getter falls back to its
		// plain box query.
		if (getter instanceof SubLevelInclusiveLevelEntityGetter<Entity> inclusive)
			inclusive.getIgnoringSubLevels(bounds, collect);
		else
			getter.get(bounds, collect);
		// A part entity is added only if its own bounding box intersects the query box and it
		// passes the caller's filter.
		for (PartEntity<?> part : level.getPartEntities())
			if (part.getBoundingBox().intersects(bounds) && filter.test(part))
				res.add(part);
		return res;
	}
}
