package calvobex.client;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.sync.ContraptionInteractionPacket;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.TrainRelocator;

import calvobex.CarriageBlocks;
import calvobex.ClientLinks;
import calvobex.InteractionRules;
import calvobex.Relocation;
import calvobex.TrainFunctionality;

import net.createmod.catnip.math.VecHelper;
import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * Sends use-clicks on the deck of a buildable train to Create.
 *
 * Create's own click raycast is cancelled for a buildable train, so this forwards the
 * click as a {@code ContraptionInteractionPacket} with carriage-local coordinates, and
 * starts a relocation when a wrench is used on the carriage.
 */
public final class SubLevelInteraction {

	private SubLevelInteraction() {}

	/**
	 * Each flag is set on its first message, so each info line appears once per class load.
	 */
	private static boolean loggedForward = false;

	private static boolean loggedRelocate = false;

	public static void onUse(final InputEvent.InteractionKeyMappingTriggered event) {
		// Only use-item presses are handled; other key mappings pass through untouched.
		if (!event.isUseItem()) return;
		final var mc = Minecraft.getInstance();
		final LocalPlayer player = mc.player;
		if (player == null || mc.level == null || player.isSpectator()) return;

		// Only a block hit is considered. Entity hits and misses go on to vanilla handling.
		if (!(mc.hitResult instanceof final BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;
		final BlockPos clicked = hit.getBlockPos();

		for (final var entry : ClientLinks.entries()) {
			final var entity = mc.level.getEntity(entry.getKey());
			if (!(entity instanceof final AbstractContraptionEntity carriage) || carriage.getContraption() == null) continue;

			// The entry's value is taken as the carriage origin. Subtracting it gives the
			// carriage-local position that Create's packet and contraption use.
			final BlockPos local = clicked.subtract(entry.getValue());
			if (!InteractionRules.clickIsOnThisCarriage(carriage, local)) continue;

			// Create's own answer first: if it handles this block, forward the click and stop.
			if (InteractionRules.createHandles(carriage, local)
				&& carriage.handlePlayerInteraction(player, local, hit.getDirection(), event.getHand())) {
				CatnipServices.NETWORK.sendToServer(new ContraptionInteractionPacket(carriage, event.getHand(), local, hit.getDirection()));
				event.setCanceled(true);
				event.setSwingHand(false);

				if (!loggedForward) {
					loggedForward = true;
					TrainFunctionality.LOG.info("[CTF] client: forwarded a click on sub-level block {} to Create as carriage-local {}", clicked, local);
				}
				return;
			}

			// This warning does not stop the click, which can still go on to start a relocation
			// below.
			if (!CarriageBlocks.NO_SIDEWAYS_CONTROLS_GUARD
				&& CarriageBlocks.sidewaysControls(carriage.getContraption(), mc.level.getBlockState(clicked))) {
				// Warn about controls that face across the train.
				player.displayClientMessage(Component.literal(
					"These Train Controls face across the train. Turn them to face along it - "
					+ "Create won't assemble a train with sideways controls either."), true);
			}

			if (Relocation.shouldStartRelocating(carriage, local, player.getItemInHand(event.getHand()), TrainRelocator.isRelocating())) {
				// The wrench point is the clicked block's centre converted to world space at
				// partial tick 1.
				final Vec3 where = carriage.toGlobalVector(VecHelper.getCenterOf(local), 1f);
				if (TrainRelocator.carriageWrenched(where, (CarriageContraptionEntity) carriage)) {
					// The click is cancelled only if Create accepted the wrench; otherwise normal
					// use continues.
					event.setCanceled(true);
					event.setSwingHand(false);

					if (!loggedRelocate) {
						loggedRelocate = true;
						TrainFunctionality.LOG.info("[CTF] client: a wrench on sub-level block {} (carriage-local {}) "
							+ "started a relocation of carriage {}. Create's own selection call is unreachable for a "
							+ "buildable train because ContraptionHandlerClientMixin cancels its click raycast, so this "
							+ "mod makes it.", clicked, local, carriage.getId());
					}
				}
			}
			// Only the first carriage the click lies on is asked.
			return;
		}
	}
}
