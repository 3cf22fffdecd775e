package com.solraro.gadgetsandgizmos.lib.create.schedule;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Supplies destinations for a schedule item open in a schedule menu. */
public interface ScheduleDestinationProvider {
    /** Destinations offered to the player for this item. */
    List<Destination> scheduleDestinations(ServerPlayer player, ItemStack stack);

    /** A named destination and its distance. */
    record Destination(String name, int distance) {
    }
}
