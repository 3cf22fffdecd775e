// Stand-in for Steam 'n' Rails: entity helpers, written from this project's calls; not the real API.
package com.railwayteam.railways.util;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

public final class EntityUtils {
    private EntityUtils() {
    }

    /** Plain: the use is not handled. */
    public static boolean handleUseEvent(ServerPlayer player, InteractionHand hand, BlockHitResult hit) {
        return false;
    }
}
