/*
 * Builds and reads "player" graph values, which are maps keyed by field name. capture samples a
 * live ServerPlayer into a full snapshot with available set to true, while reference keeps only a
 * UUID marked unavailable. id and resolve read the UUID back to find the player online again.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.physics.EntityTelemetryApi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class PlayerGraphValue {
    public static final String TYPE = "player";

    private PlayerGraphValue() {}

    /**
     * Both plain maps and player values count as map types, since a player value carries a map of
     * fields.
     */
    public static boolean isMapType(String type) {
        return "map".equals(type) || TYPE.equals(type);
    }

    public static GraphValue reference(@Nullable UUID id) {
        // A null id gives an empty map, with neither a uuid nor an available entry.
        return new GraphValue(TYPE, id == null ? Map.of() : Map.of(
                "uuid", GraphValue.string(id.toString()), "available", GraphValue.bool(false)));
    }

    public static GraphValue capture(@Nullable ServerPlayer player) {
        return capture(player, false);
    }

    public static GraphValue capture(@Nullable ServerPlayer player, boolean remote) {
        if (player == null) return reference(null);
        // EntityTelemetryApi supplies the base fields. The puts below replace any of its keys that
        // share a name, and LinkedHashMap keeps such a key at its first position.
        Map<String, GraphValue> data = new LinkedHashMap<>(EntityTelemetryApi.sample(
                player, player.position(), player.getLookAngle(), new Vec3(0.0D, 1.0D, 0.0D),
                player.level().dimension().location().toString(), 0.0D));
        data.put("available", GraphValue.bool(true));
        data.put("uuid", GraphValue.string(player.getUUID().toString()));
        data.put("name", GraphValue.string(player.getGameProfile().getName()));
        data.put("display_name", GraphValue.string(player.getDisplayName().getString()));
        data.put("dimension", GraphValue.string(player.level().dimension().location().toString()));
        data.put("x", GraphValue.number(player.getX()));
        data.put("y", GraphValue.number(player.getY()));
        data.put("z", GraphValue.number(player.getZ()));
        var look = player.getLookAngle();
        // The x, y and z components come from getLookAngle, while yaw and pitch are the player's
        // rotation values, all in the same nested map.
        data.put("look_direction", GraphValue.map(Map.of("x", GraphValue.number(look.x),
                "y", GraphValue.number(look.y), "z", GraphValue.number(look.z),
                "yaw", GraphValue.number(player.getYRot()), "pitch", GraphValue.number(player.getXRot()))));
        data.put("remote", GraphValue.bool(remote));
        data.put("game_mode", GraphValue.string(player.gameMode.getGameModeForPlayer().getName()));
        data.put("experience_level", GraphValue.number(player.experienceLevel));
        data.put("experience_progress", GraphValue.number(player.experienceProgress));
        data.put("total_experience", GraphValue.number(player.totalExperience));
        data.put("score", GraphValue.number(player.getScore()));
        // A player without a team gets an empty string rather than a missing key.
        data.put("team", GraphValue.string(player.getTeam() == null ? "" : player.getTeam().getName()));
        data.put("tick", GraphValue.number(player.level().getGameTime()));
        return new GraphValue(TYPE, data);
    }

    @Nullable
    public static UUID id(GraphValue value) {
        // A non-player value and a uuid string that UUID.fromString rejects both give null instead
        // of an exception.
        if (value == null || !TYPE.equals(value.type())) return null;
        try {
            return UUID.fromString(value.member("uuid").asString());
        } catch (IllegalArgumentException err) {
            return null;
        }
    }

    @Nullable
    public static ServerPlayer resolve(@Nullable MinecraftServer server, GraphValue value) {
        var id = id(value);
        // Null when there is no server, no readable UUID, or no player with that UUID in the
        // player list.
        return server == null || id == null ? null : server.getPlayerList().getPlayer(id);
    }
}
