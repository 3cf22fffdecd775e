/*
 * Keeps the latest held action mask per player on the server, with the player's tick when it
 * arrived, and answers held queries from it until it goes stale.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;

/** Server-side action-key mask per player; samples older than 40 ticks expire. */
public final class PlayerActionInputs {
    /**
     * Weak keys let a Player object be collected without it being removed here first.
     */
    private static final Map<Player, Sample> INPUTS = new WeakHashMap<>();

    private PlayerActionInputs() {
    }

    public static void update(Player player, int held) {
        if (player.level().isClientSide) {
            throw new IllegalArgumentException("Player actions belong to the server");
        }
        // A zero mask, a dead player or a spectator clears the entry instead of storing it.
        if (held == 0 || !player.isAlive() || player.isSpectator()) {
            INPUTS.remove(player);
            return;
        }
        INPUTS.put(player, new Sample(held, player.tickCount));
    }

    public static boolean isHeld(Player player, int action) {
        Sample sample = INPUTS.get(player);
        if (sample == null) return false;
        // A sample stored at tick 100 still counts at 140 but is dropped at 141; it is also
        // dropped if tickCount is now below the stored tick.
        if (player.tickCount - sample.tick > 40 || player.tickCount < sample.tick) {
            INPUTS.remove(player);
            return false;
        }
        return (sample.held & action) != 0;
    }

    private record Sample(int held, int tick) {
    }
}
