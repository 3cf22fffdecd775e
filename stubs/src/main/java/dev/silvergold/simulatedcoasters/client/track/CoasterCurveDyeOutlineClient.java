// Stand-in for Simulated Coasters: the client's curve preview under the crosshair (used for dyeing curves), written from this project's calls; not the real API.
package dev.silvergold.simulatedcoasters.client.track;

import com.simibubi.create.content.trains.track.BezierConnection;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** The stand-in has no curve geometry to aim at: nothing is ever previewed. */
public final class CoasterCurveDyeOutlineClient {
    private CoasterCurveDyeOutlineClient() {
    }

    /** The dye the player holds, or null. */
    public static ItemStack heldDyeItem(Player player) {
        return null;
    }

    /** The curve under the crosshair, or null. */
    public static BezierConnection resolvePreviewHostedPrimary(Minecraft minecraft) {
        return null;
    }

    /** Where the crosshair meets the previewed curve, or null. */
    public static Vec3 resolvePreviewWorldHit(Minecraft minecraft) {
        return null;
    }
}
