// Stand-in for Minecraft client: the client's side of using items and blocks (plain: no server answers), written from this project's calls; not the real API.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    /** Clicks a slot of the open menu on the client (the stand-in sends nothing to a server). */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, net.minecraft.world.inventory.ClickType clickType,
            net.minecraft.world.entity.player.Player player) {
        if (player.containerMenu != null && player.containerMenu.containerId == containerId) {
            player.containerMenu.clicked(slotId, button, clickType, player);
        }
    }

    /** Uses the held item on the block; the stand-in sends nothing and passes. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }
}
