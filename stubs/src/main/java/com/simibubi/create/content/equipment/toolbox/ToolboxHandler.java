// Stand-in for Create: reaching toolboxes from a player, written from this project's calls; not the real API.
package com.simibubi.create.content.equipment.toolbox;

import net.minecraft.world.entity.player.Player;

public final class ToolboxHandler {
    private ToolboxHandler() {
    }

    public static double getMaxRange(Player player) {
        return 10.0D;
    }

    public static boolean withinRange(Player player, ToolboxBlockEntity box) {
        return box.getBlockPos().closerToCenterThan(player.position(), getMaxRange(player));
    }
}
