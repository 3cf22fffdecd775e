/*
 * Gathers client-side calls for the style tools: opening the coaster and support style screens,
 * reading the Shift and Alt modifier state, and sending a style request for the coaster curve
 * under the player's view. handleCurveRaycastInteraction resolves the previewed curve from the
 * dye-outline client code and sends a C2SApplyStyleToCurvePacket for it.
 */
package top.weldetix.coasterssimulatedextratypes.client;

import com.simibubi.create.content.trains.track.BezierConnection;

import dev.silvergold.simulatedcoasters.client.track.AnchorPeerCurveOutlineSupport;
import dev.silvergold.simulatedcoasters.client.track.CoasterCurveDyeOutlineClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import top.weldetix.coasterssimulatedextratypes.client.gui.CoasterStyleScreen;
import top.weldetix.coasterssimulatedextratypes.client.gui.SupportStyleScreen;
import top.weldetix.coasterssimulatedextratypes.network.C2SApplyStyleToCurvePacket;

public class ClientHandler {

    public static void openStyleScreen(ItemStack stack) {
        Minecraft.getInstance().setScreen(new CoasterStyleScreen(stack));
    }

    public static void openSupportStyleScreen(ItemStack stack) {
        Minecraft.getInstance().setScreen(new SupportStyleScreen(stack));
    }

    public static boolean hasShiftDown() {
        return Screen.hasShiftDown();
    }

    public static boolean hasAltDown() {
        return Screen.hasAltDown();
    }

    /**
     * Returns true only when a packet was sent, and false when there is no player or level, a dye
     * item is held, no curve with valid outline bounds is previewed, or no preview hit point
     * resolves.
     */
    public static boolean handleCurveRaycastInteraction(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return false;

        // A held dye item takes precedence: the method returns false without sending anything.
        if (CoasterCurveDyeOutlineClient.heldDyeItem(mc.player) != null) return false;

        BezierConnection bc = CoasterCurveDyeOutlineClient.resolvePreviewHostedPrimary(mc);
        if (bc == null || !AnchorPeerCurveOutlineSupport.hasSaneOutlineBounds(bc)) {
            return false;
        }

        Vec3 soundPos = CoasterCurveDyeOutlineClient.resolvePreviewWorldHit(mc);
        if (soundPos == null) return false;

        // The packet identifies the curve by the block-entity positions at both of its ends.
        BlockPos ownerPos = bc.bePositions.getFirst();
        BlockPos remotePos = bc.bePositions.getSecond();
        // Alt is read from the screen's keyboard state, while Shift comes from the player's
        // sneaking state.
        boolean isAlt = hasAltDown();
        boolean isShift = mc.player.isShiftKeyDown();

        PacketDistributor.sendToServer(new C2SApplyStyleToCurvePacket(ownerPos, remotePos, isShift, isAlt));

        return true;
    }
}
