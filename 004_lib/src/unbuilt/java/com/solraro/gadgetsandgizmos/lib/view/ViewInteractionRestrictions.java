/*
 * Listeners that stop item use, block placement and block breaking for any player under a view
 * restriction. All three rely on isRestricted and run at lowest priority, so they act after
 * earlier listeners have had their turn.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Blocks ordinary interactions while a remote view session or projected interaction is active. */
@EventBusSubscriber(modid = "gadgetsngizmos")
public final class ViewInteractionRestrictions {
    private ViewInteractionRestrictions() {
    }

    public static boolean isRestricted(Player player) {
        // The session lock is checked only for server players, while the perspective check applies
        // on either side.
        return (player instanceof ServerPlayer server && RemoteViewSessions.isLocked(server))
                || ViewInteractionContext.perspective(player) != null;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!isRestricted(event.getEntity())) return;
        // Only item use is denied. The event is not cancelled, so using the block can still go
        // ahead.
        event.setUseItem(TriState.FALSE);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void placeBlock(BlockEvent.EntityPlaceEvent event) {
        // Placements made by non-player entities are never affected.
        if (event.getEntity() instanceof Player player && isRestricted(player)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (isRestricted(event.getPlayer())) event.setCanceled(true);
    }
}
