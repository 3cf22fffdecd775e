// Stand-in for Minecraft client: the client's side of using items and blocks (plain: no server answers), written from this project's calls; not the real API.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    /** Uses the held item on the block; the stand-in sends nothing and passes. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }
}
