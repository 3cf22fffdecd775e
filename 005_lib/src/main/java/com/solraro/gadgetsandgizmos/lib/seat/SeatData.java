/*
 * Decides whether a block counts as a seat and reports two graph ports, "seated" and "player", for
 * whoever sits on it. isSeat tries the mounted-seat registry, then block tags, then whole words in
 * the block's registry path, and last a nearby mount entity; readableData and read both gate on
 * it. read asks occupant, which first walks each living, non-spectator player's vehicle chain and
 * then falls back to the passengers of the mount found by seatMount. seatMount searches around the
 * block position first, then around the block's world position when it lies inside a Sable
 * sub-level.
 */
package com.solraro.gadgetsandgizmos.lib.seat;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.graph.PlayerGraphValue;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Read-only data for common seat blocks and Sable passenger seats. */
public final class SeatData {
	public static final String SEATED_PORT = "seated";
	public static final String PLAYER_PORT = "player";
	/**
	 * A block in either the "c" or the "neoforge" seats tag counts as a seat whatever its id says.
	 */
	private static final List<TagKey<net.minecraft.world.level.block.Block>> SEAT_TAGS = List.of(
		seatTag("c", "seats"),
		seatTag("neoforge", "seats")
	);
	/**
	 * Compared against whole segments of the block id path, so "oak_chair" splits into "oak" and
	 * "chair" and matches, while "chairlift" stays one segment and does not.
	 */
	private static final Set<String> SEAT_WORDS = Set.of(
		"seat",
		"seats",
		"chair",
		"chairs",
		"armchair",
		"stool",
		"bench",
		"sofa",
		"couch",
		"throne",
		"pew"
	);

	private SeatData() {}

	public static boolean isSeat(@Nullable Level level, @Nullable BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity) {
		if (level == null || pos == null || state == null || state.isAir()) {
			return false;
		}
		if (MountedSeatRegistry.isSeat(level, pos, state, blockEntity) || SEAT_TAGS.stream().anyMatch(state::is)) {
			return true;
		}
		ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		if (Arrays.stream(id.getPath().split("[_/]")).anyMatch(SEAT_WORDS::contains)) {
			return true;
		}
		// The last and costliest check scans entities near the block, so a block with no seat-like
		// id or tag still counts when a registered mount sits at its position.
		return seatMount(level, pos) != null;
	}

	/**
	 * Ports come out in insertion order, seated first; a non-seat yields an empty map, so callers
	 * see no ports at all.
	 */
	public static Map<String, String> readableData(@Nullable Level level, @Nullable BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity) {
		if (!isSeat(level, pos, state, blockEntity)) {
			return Map.of();
		}
		Map<String, String> ports = new LinkedHashMap<>();
		ports.put(SEATED_PORT, "boolean");
		ports.put(PLAYER_PORT, "player");
		return Collections.unmodifiableMap(ports);
	}

	public static @Nullable GraphValue read(@Nullable Level level, @Nullable BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, String port) {
		// Unknown port names return null before the seat check, which skips the entity scans.
		if (!SEATED_PORT.equals(port) && !PLAYER_PORT.equals(port)) {
			return null;
		}
		if (!isSeat(level, pos, state, blockEntity)) {
			return null;
		}
		LivingEntity occupant = occupant(level, pos);
		if (SEATED_PORT.equals(port)) {
			return GraphValue.bool(occupant != null);
		}
		// An empty seat reports an explicit null player reference.
		return occupant == null ? PlayerGraphValue.reference(null) : PlayerGraphValue.capture(occupant);
	}

	/**
	 * Player riders are checked before any other passenger, so a seated player wins over a mob on
	 * the same mount.
	 */
	public static @Nullable LivingEntity occupant(@Nullable Level level, @Nullable BlockPos pos) {
		if (level == null || pos == null) {
			return null;
		}
		for (Player player : level.players()) {
			if (!player.isAlive() || player.isSpectator()) {
				continue;
			}
			Entity vehicle = player.getVehicle();
			// Walks the whole vehicle chain, so a player riding something that itself rides the
			// seat's mount is still found.
			while (vehicle != null) {
				if (MountedSeatRegistry.isMountedAt(level, pos, vehicle)) {
					return player;
				}
				vehicle = vehicle.getVehicle();
			}
		}
		Entity mount = seatMount(level, pos);
		if (mount == null) {
			return null;
		}
		// Only reached when no player matched; the first living passenger can be a non-player mob.
		for (Entity passenger : mount.getPassengers()) {
			if (passenger instanceof LivingEntity living && living.isAlive()) {
				return living;
			}
		}
		return null;
	}

	public static @Nullable Entity seatMount(@Nullable Level level, @Nullable BlockPos pos) {
		if (level == null || pos == null) {
			return null;
		}
		// Searches the block's unit cube widened by 0.25 on every side.
		AABB bounds = new AABB(pos).inflate(0.25D);
		Entity mount = seatMountIn(level, pos, bounds);
		if (mount != null) {
			return mount;
		}
		// For blocks inside a Sable sub-level the mount sits at the transformed world position, so
		// the second search uses a box of radius 1.0 around the transformed block centre.
		SubLevel body = SableLevelApi.containing(level, pos);
		Vec3 world = body == null ? null : SableTransformApi.toWorldPosition(body, Vec3.atCenterOf(pos));
		return world == null ? null : seatMountIn(level, pos, new AABB(world, world).inflate(1.0D));
	}

	private static @Nullable Entity seatMountIn(Level level, BlockPos pos, AABB bounds) {
		// Entities without passengers, living entities and vehicles are excluded, so a mob or
		// vehicle carrying riders near the seat is not taken for its mount; the registry check
		// then ties the candidate to this exact position.
		return level.getEntities((Entity) null, bounds, candidate -> !candidate.getPassengers().isEmpty() && !(candidate instanceof LivingEntity) && !(candidate instanceof VehicleEntity))
			.stream()
			.filter(candidate -> MountedSeatRegistry.isMountedAt(level, pos, candidate))
			.findFirst()
			.orElse(null);
	}

	private static TagKey<net.minecraft.world.level.block.Block> seatTag(String namespace, String path) {
		return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath(namespace, path));
	}
}
