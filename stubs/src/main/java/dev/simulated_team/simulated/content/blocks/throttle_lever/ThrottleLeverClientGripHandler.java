// Stand-in for Simulated client: the player's grip on a throttle lever, written from this project's calls; not the real API.
package dev.simulated_team.simulated.content.blocks.throttle_lever;

public final class ThrottleLeverClientGripHandler {
    private static ThrottleLeverBlockEntity gripped;

    private ThrottleLeverClientGripHandler() {
    }

    /** Grips the lever for this tick. */
    public static void tickGrip(ThrottleLeverBlockEntity lever) {
        gripped = isInvalid(lever) ? null : lever;
    }

    public static ThrottleLeverBlockEntity gripped() {
        return gripped;
    }

    static boolean isInvalid(net.minecraft.world.level.block.entity.BlockEntity lever) {
        return lever == null || lever.isRemoved();
    }
}
