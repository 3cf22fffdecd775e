package calvobex;

import com.simibubi.create.api.contraption.BlockMovementChecks;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;

/**
 * REQUIREMENT: a block must be able to be deliberately carried around on a train.
 *
 * <p>Registers Create movement checks:
 * <ul>
 *   <li>blocks tagged {@code create_train_functionality:movable_on_trains} are allowed to move
 *       (-Dctf.noMovableFix=true turns this off);</li>
 *   <li>blocks tagged {@code create_train_functionality:carried_on_contraptions} are movement
 *       necessary (-Dctf.noCarryFix=true) and brittle (-Dctf.noCarryBrittle=true);</li>
 *   <li>bush blocks are brittle (-Dctf.noPlantsBrittle=true).</li>
 * </ul>
 */
public final class MovableBlocks {

    /** Blocks allowed to move on trains. */
    public static final TagKey<Block> TAG = TagKey.create(
            Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("create_train_functionality", "movable_on_trains"));

    /** Blocks that are movement necessary and brittle - see the class note. */
    public static final TagKey<Block> CARRIED = TagKey.create(
            Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("create_train_functionality", "carried_on_contraptions"));

    private MovableBlocks() { }

    public static void register() {
        if (!Boolean.getBoolean("ctf.noMovableFix")) {
            // SUCCESS allows the move. PASS leaves the decision to the other registered checks.
            BlockMovementChecks.registerMovementAllowedCheck((state, level, pos) -> state.is(TAG)
                    ? BlockMovementChecks.CheckResult.SUCCESS
                    : BlockMovementChecks.CheckResult.PASS);
        }

        if (!Boolean.getBoolean("ctf.noCarryFix")) {
            BlockMovementChecks.registerMovementNecessaryCheck((state, level, pos) -> state.is(CARRIED)
                    ? BlockMovementChecks.CheckResult.SUCCESS
                    : BlockMovementChecks.CheckResult.PASS);

            // Brittleness for the carried tag sits inside the carry switch. -Dctf.noCarryFix=true
            // therefore turns both off.
            if (!Boolean.getBoolean("ctf.noCarryBrittle")) {
                BlockMovementChecks.registerBrittleCheck(state -> state.is(CARRIED)
                        ? BlockMovementChecks.CheckResult.SUCCESS
                        : BlockMovementChecks.CheckResult.PASS);
            }
        }

        // On by default, like the ones above.
        if (!Boolean.getBoolean("ctf.noPlantsBrittle")) {
            // This covers BushBlock and every subclass of it.
            BlockMovementChecks.registerBrittleCheck(state ->
                    state.getBlock() instanceof BushBlock
                            ? BlockMovementChecks.CheckResult.SUCCESS
                            : BlockMovementChecks.CheckResult.PASS);
        }
    }
}
