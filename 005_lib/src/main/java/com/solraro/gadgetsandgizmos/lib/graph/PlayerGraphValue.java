/*
 * Turns a server player or other living entity into a "player"-typed GraphValue map of identity,
 * position, look and, for players, progression data. It also turns such a value back into a UUID
 * or a live player. Capture starts from the generic telemetry sample and then writes its own keys
 * over it, so the entries set here win. A value holding only a uuid and available=false stands for
 * a player known by id but not sampled, and resolve looks that id up in the server's player list.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.physics.EntityTelemetryApi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class PlayerGraphValue {
	public static final String TYPE = "player";

	private PlayerGraphValue() {}

	/**
	 * Code that checks types through this method accepts plain "map" values as well as player
	 * values.
	 */
	public static boolean isMapType(String type) {
		return "map".equals(type) || TYPE.equals(type);
	}

	/**
	 * A null id yields an empty immutable map; otherwise the map holds only uuid and
	 * available=false, which id() can still read back.
	 */
	public static GraphValue reference(@Nullable UUID id) {
		return new GraphValue(TYPE, id == null ? Map.of() :
				Map.of("uuid", GraphValue.string(id.toString()), "available", GraphValue.bool(false)));
	}

	public static GraphValue capture(@Nullable ServerPlayer player) { return capture(player, false); }
	public static GraphValue capture(@Nullable ServerPlayer player, boolean remote) {
		// A null player maps to the same empty reference that reference(null) builds, so callers
		// always get a GraphValue of TYPE.
		if (player == null) return reference(null);
		// The sample is copied into a LinkedHashMap so it can be extended; a later put on a key
		// the sample already holds replaces the value but keeps that key's original position in
		// iteration order.
		var map = new LinkedHashMap<>(EntityTelemetryApi.sample(player, player.position(), player.getLookAngle(),
				new Vec3(0, 1, 0),
				player.level().dimension().location().toString(), 0d));
		map.put("available", GraphValue.bool(true));
		map.put("uuid", GraphValue.string(player.getUUID().toString()));
		map.put("name", GraphValue.string(player.getGameProfile().getName()));
		map.put("display_name", GraphValue.string(player.getDisplayName().getString()));
		map.put("dimension", GraphValue.string(player.level().dimension().location().toString()));
		map.put("x", GraphValue.number(player.getX()));
		map.put("y", GraphValue.number(player.getY()));
		map.put("z", GraphValue.number(player.getZ()));

		var look = player.getLookAngle();
		map.put("look_direction", GraphValue.map(Map.of(
				"x", GraphValue.number(look.x), "y", GraphValue.number(look.y), "z", GraphValue.number(look.z),
				"yaw", GraphValue.number(player.getYRot()), "pitch", GraphValue.number(player.getXRot()))));

		// remote is just the caller's flag; nothing here checks it.
		map.put("remote", GraphValue.bool(remote));
		map.put("game_mode", GraphValue.string(player.gameMode.getGameModeForPlayer().getName()));
		map.put("experience_level", GraphValue.number(player.experienceLevel));
		map.put("experience_progress", GraphValue.number(player.experienceProgress));
		map.put("total_experience", GraphValue.number(player.totalExperience));
		map.put("score", GraphValue.number(player.getScore()));
		// A missing team is encoded as an empty string rather than by leaving the key out.
		map.put("team", GraphValue.string(player.getTeam() == null ? "" : player.getTeam().getName()));
		// tick is the level's game time at capture, not a per-player counter.
		map.put("tick", GraphValue.number(player.level().getGameTime()));
		return new GraphValue(TYPE, map);
	}

	public static GraphValue capture(@Nullable LivingEntity entity) {
		// Server players take the player branch so they also get game mode, experience and score;
		// other entities get only the shared keys.
		if (entity instanceof ServerPlayer player) return capture(player, false);
		// Entities on a client level are not sampled and become an empty reference.
		if (entity == null || entity.level().isClientSide) return reference(null);
		var map = new LinkedHashMap<>(EntityTelemetryApi.sampleEntity(entity, entity.position(), entity.getLookAngle(),
				new Vec3(0, 1, 0),
				entity.level().dimension().location().toString(), 0d));
		map.put("available", GraphValue.bool(true));
		map.put("uuid", GraphValue.string(entity.getUUID().toString()));
		map.put("name", GraphValue.string(entity.getName().getString()));
		map.put("display_name", GraphValue.string(entity.getDisplayName().getString()));
		map.put("dimension", GraphValue.string(entity.level().dimension().location().toString()));
		map.put("x", GraphValue.number(entity.getX()));
		map.put("y", GraphValue.number(entity.getY()));
		map.put("z", GraphValue.number(entity.getZ()));
		var look = entity.getLookAngle();
		map.put("look_direction", GraphValue.map(Map.of(
				"x", GraphValue.number(look.x), "y", GraphValue.number(look.y), "z", GraphValue.number(look.z),
				"yaw", GraphValue.number(entity.getYRot()), "pitch", GraphValue.number(entity.getXRot()))));
		map.put("remote", GraphValue.bool(false));
		map.put("team", GraphValue.string(entity.getTeam() == null ? "" : entity.getTeam().getName()));
		map.put("tick", GraphValue.number(entity.level().getGameTime()));
		return new GraphValue(TYPE, map);
	}

	@Nullable
	public static UUID id(GraphValue value) {
		// Only TYPE values are accepted, so a plain "map" value returns null even though isMapType
		// accepts it.
		if (value == null || !TYPE.equals(value.type())) return null;
		// A malformed uuid string makes UUID.fromString throw IllegalArgumentException, which is
		// mapped to null.
		try { return UUID.fromString(value.member("uuid").asString()); }
		catch (IllegalArgumentException err) { return null; }
	}

	@Nullable
	public static ServerPlayer resolve(@Nullable MinecraftServer server, GraphValue value) {
		var id = id(value);
		// Returns null when there is no server or no readable id; otherwise returns whatever the
		// player list holds for that id, which is null when no such player is listed.
		return server == null || id == null ? null : server.getPlayerList().getPlayer(id);
	}
}
