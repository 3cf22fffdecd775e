package calvobex;

import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlock;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Create's sliding doors carry a {@code VISIBLE} property on their block state. This reports a
 * sliding door with that property cleared, and says when a restore should keep it as ours.
 * Switched off by the system property {@code ctf.noDoorVisibleFix}.
 */
public final class SlidingDoors {

    /** Read once, at startup. */
    private static final boolean OFF = Boolean.getBoolean("ctf.noDoorVisibleFix");

    private SlidingDoors() {}

    public static boolean enabled() {
        // OFF is fixed at class load, so setting the property later has no effect.
        return !OFF;
    }

    /**
     * A sliding door's state with {@code VISIBLE} set to false; any other state unchanged.
     * Idempotent.
     */
    public static BlockState asRealBlock(BlockState state) {
        // A state that is not a sliding door, or a door state lacking VISIBLE, comes back as the
        // same instance.
        if (OFF || !(state.getBlock() instanceof SlidingDoorBlock)
                || !state.hasProperty(SlidingDoorBlock.VISIBLE)) return state;
        // When VISIBLE is already false the same instance is returned, so calling this twice
        // changes nothing.
        return state.getValue(SlidingDoorBlock.VISIBLE) ? state.setValue(SlidingDoorBlock.VISIBLE, false) : state;
    }

    /** Whether a restore should keep our value of this property on a sliding door. */
    public static boolean keepOurs(BlockState real, Property<?> property) {
        // The property is compared by identity. Every other door property is restored normally.
        return !OFF && real.getBlock() instanceof SlidingDoorBlock && property == SlidingDoorBlock.VISIBLE;
    }
}
