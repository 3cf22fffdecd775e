/*
 * Decides whether a wrench click on a train carriage should begin moving that carriage.
 * shouldStartRelocating returns true only for an unmoving Create carriage contraption whose own
 * block map contains the clicked local position, while the player holds a wrench. Setting the
 * system property ctf.noRelocator to true turns the whole check off, and enabled reports that
 * switch.
 */
package calvobex;

import com.simibubi.create.AllItems;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public final class Relocation {

    /**
     * Boolean.getBoolean is true only if the system property equals "true", ignoring case. It is
     * read once at class load, so changing it later has no effect.
     */
    private static final boolean OFF = Boolean.getBoolean("ctf.noRelocator");

    private Relocation() {
    }

    public static boolean shouldStartRelocating(AbstractContraptionEntity carriage, BlockPos local,
                                                ItemStack held, boolean alreadyMoving) {
        if (OFF) {
            return false;
        }
        if (alreadyMoving) {
            return false;
        }
        if (held == null || !AllItems.WRENCH.isIn(held)) {
            return false;
        }
        if (!(carriage instanceof CarriageContraptionEntity)) {
            return false;
        }
        Contraption contraption = carriage.getContraption();
        // local is in the contraption's own coordinates; a click that maps to an empty spot in the
        // carriage returns false.
        return contraption != null && contraption.getBlocks().containsKey(local);
    }

    public static boolean enabled() {
        return !OFF;
    }
}
