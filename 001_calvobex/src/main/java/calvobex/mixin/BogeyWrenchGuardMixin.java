/*
 * Cancels a wrench use on a bogey block when that bogey sits inside a Sable sub-level that
 * SubLevelLinks counts as one of its trains. The method answers SUCCESS, so the bogey's own
 * handling never runs. This happens on the server only. The player gets an action-bar message, and
 * the first twenty refusals are logged.
 */
package calvobex.mixin;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import calvobex.SubLevelLinks;
import calvobex.TrainFunctionality;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Refuses a wrench on a bogey that is part of a buildable train.
 *
 * <p>{@code -Dctf.noWrenchGuard=true} turns the guard off.
 */
@Mixin(value = AbstractBogeyBlock.class, remap = false)
public abstract class BogeyWrenchGuardMixin {

    /**
     * Read once, when the class loads, so the system property must already be set at JVM start.
     * Changing it later has no effect.
     */
    private static final boolean OFF = Boolean.getBoolean("ctf.noWrenchGuard");
    /**
     * Counts refusals so that only the first twenty reach the log. It is static, so every bogey
     * shares it, and nothing in this class resets it.
     */
    private static int told = 0;

    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void ctf$noWrenchOnABuildableTrain(ItemStack heldItem, BlockState state, Level world, BlockPos pos,
                                               Player player, InteractionHand handIn, BlockHitResult hit,
                                               CallbackInfoReturnable<ItemInteractionResult> cir) {
        // The client returns here and keeps Create's usual handling.
        if (OFF || world.isClientSide) return;

        SubLevel onASubLevel;
        try {
            // Finds the sub-level that holds this position. A null result means the bogey is in
            // the ordinary world.
            onASubLevel = Sable.HELPER.getContaining(world, pos);
        } catch (RuntimeException | LinkageError e) {
            return; // Sable absent or mid-change: the bogey handles the wrench as usual
        }
        // A removed sub-level, or one that is not registered as a train, lets the wrench act as
        // usual.
        if (onASubLevel == null || onASubLevel.isRemoved()
                || !SubLevelLinks.isOneOfOurTrains(onASubLevel.getUniqueId())) return;

        // Setting a return value on a cancellable HEAD injection cancels the method. Create's
        // bogey cycling is skipped, but the hand still counts as used.
        cir.setReturnValue(ItemInteractionResult.SUCCESS);
        if (player != null) {
            player.displayClientMessage(
                    Component.translatable("create_train_functionality.bogey_wrench_on_train"), true);
        }
        // The increment comes after the test, so the values 0 through 19 log and the twenty-first
        // refusal is silent.
        if (told++ < 20) {
            TrainFunctionality.LOG.info("[CTF] refused a wrench on the bogey at {}: it is part of a buildable "
                            + "train (sub-level {}). Cycling it would leave the carriage riding on the old bogey's "
                            + "wheel radius, and there is no way back through the cycle to Create's own bogeys. "
                            + "Take the train apart at a station to change its bogeys.",
                    pos.toShortString(), onASubLevel.getUniqueId());
        }
    }
}
