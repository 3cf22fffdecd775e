/*
 * Cancels block breaking and placing, and denies item use on right-click, for any player who is
 * view-locked on the server or is inside a perspective scope. Handlers run at the lowest priority
 * so they apply after other listeners.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Prevents purely visual remote actions from mutating the physical player. */
@OptionalSubscriber(modid = "gadgetsngizmos")
public final class ViewInteractionRestrictions {
    private ViewInteractionRestrictions() {}

    /**
     * On the client, perspective asks the client provider, so a client with an active cursor
     * counts as restricted too.
     */
    public static boolean isRestricted(Player player) {
        return player instanceof ServerPlayer server && RemoteViewSessions.isLocked(server)
                || ViewInteractionContext.perspective(player) != null;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!isRestricted(event.getEntity())) return;
        // Only the held item's use is denied, and the event's block-use setting is left as other
        // listeners set it.
        event.setUseItem(TriState.FALSE);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void placeBlock(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof Player player && isRestricted(player)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (isRestricted(event.getPlayer())) event.setCanceled(true);
    }
}
