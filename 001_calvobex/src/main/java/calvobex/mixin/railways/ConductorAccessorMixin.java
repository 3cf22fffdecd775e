/*
 * Mixed into Railways' conductor entity, this hands RailsConductors the conductor's private fake
 * player, forwards its block check and forwards to Railways' static use-event handler, so callers
 * reach all three through the ConductorAccess interface after a cast.
 */
package calvobex.mixin.railways;

import com.railwayteam.railways.util.EntityUtils;

import calvobex.RailsConductors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Reaches the three things RailsConductors needs from a conductor: its fake player, its
 * block check and Railways' use-event handler.
 */
@Mixin(targets = "com.railwayteam.railways.content.conductor.ConductorEntity", remap = false)
public abstract class ConductorAccessorMixin implements RailsConductors.ConductorAccess {

    @Shadow(remap = false)
    private ServerPlayer fakePlayer;

    @Shadow(remap = false)
    public abstract boolean canUseBlock(BlockState state);

    @Override
    public ServerPlayer ctf$fakePlayer() {
        return this.fakePlayer;
    }

    @Override
    public boolean ctf$canUseBlock(BlockState state) {
        return this.canUseBlock(state);
    }

    @Override
    public boolean ctf$handleUseEvent(ServerPlayer fake, InteractionHand hand, BlockHitResult hit) {
        // The fake argument is used as given, not this conductor's own fakePlayer, so the caller
        // chooses which player performs the use.
        return EntityUtils.handleUseEvent(fake, hand, hit);
    }
}
