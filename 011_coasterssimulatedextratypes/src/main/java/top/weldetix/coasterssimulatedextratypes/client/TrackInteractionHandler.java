/*
 * Handles right-clicks on blocks on the client. When a crouching player holds either style tool in
 * the main hand and the client's crosshair target is an anchorpoint block entity, it marks the
 * event as not cancelled; in every other case it leaves the event untouched.
 */
package top.weldetix.coasterssimulatedextratypes.client;

import dev.silvergold.simulatedcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import top.weldetix.coasterssimulatedextratypes.CoastersSimulatedExtraTypes;

@EventBusSubscriber(modid = "coasterssimulatedextratypes", value = Dist.CLIENT)
public class TrackInteractionHandler {

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        // Only sneaking clicks are considered.
        if (player == null || !player.isCrouching()) {
            return;
        }

        boolean holdingTool = player.getMainHandItem().is(CoastersSimulatedExtraTypes.COASTER_STYLE_TOOL.get())
                || player.getMainHandItem().is(CoastersSimulatedExtraTypes.ANCHOR_STYLE_TOOL.get());

        if (!holdingTool) {
            return;
        }

        // The block is taken from the client's current crosshair result, not from the event's own
        // position.
        HitResult hit = Minecraft.getInstance().hitResult;
        if (hit instanceof BlockHitResult blockHit) {
            if (player.level().getBlockEntity(blockHit.getBlockPos()) instanceof CoasterAnchorpointBlockEntity) {
                // Setting cancelled to false undoes a cancellation made by a listener that ran
                // earlier for this click.
                event.setCanceled(false);
            }
        }
    }
}
