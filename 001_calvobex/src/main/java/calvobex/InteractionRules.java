package calvobex;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsInteractionBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * The two questions a right-click on a carriage asks, factored to where a unit can reach them.
 */
public final class InteractionRules {

    /**
     * Operator override: controls blocks from other mods are not handled as Create's.
     */
    private static final boolean NO_ADDON_CONTROLS = Boolean.getBoolean("ctf.noAddonControls");

    private InteractionRules() {}

    /**
     * Is the block the player struck on the carriage under the cursor?
     */
    public static boolean clickIsOnThisCarriage(final AbstractContraptionEntity carriage, final BlockPos local) {
        final Contraption contraption = carriage.getContraption();
        if (contraption == null) {
            return false;
        }
        // Under this override, reach is not considered.
        if (CarriageBlocks.NO_BUILT_CONTROLS) {
            // Operator override: only the contraption's own blocks and seats still there count.
            return contraption.getBlocks().containsKey(local) || CarriageBlocks.seatIsStillThere(carriage, local);
        }
        return CarriageBlocks.withinReach(local);
    }

    /**
     * Whether Create handles a click on {@code local}: a seat still there, a block with Create's controls
     * behaviour, or, unless overridden, any {@link ControlsBlock}.
     */
    public static boolean createHandles(final AbstractContraptionEntity carriage, final BlockPos local) {
        final Contraption contraption = carriage.getContraption();
        if (contraption == null) {
            return false;
        }
        // The click must match a real block or a seat still there.
        if (CarriageBlocks.matchTheRealBlock(carriage, local) == null
            && !CarriageBlocks.seatIsStillThere(carriage, local)) {
            return false;
        }
        // A seat that is still there counts however its block is handled.
        if (!CarriageBlocks.seatIsStillThere(carriage, local)
                && !(contraption.getInteractors().get(local) instanceof ControlsInteractionBehaviour)) {
            if (NO_ADDON_CONTROLS) {
                return false;
            }
            final StructureTemplate.StructureBlockInfo info = contraption.getBlocks().get(local);
            // Any ControlsBlock subclass counts, including other mods' controls without Create's
            // behaviour. No block info means no.
            return info != null && info.state().getBlock() instanceof ControlsBlock;
        }
        return true;
    }
}
