package calvobex;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.foundation.blockEntity.IMultiBlockEntityContainer;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Lets the plot's data win for fluid multiblock containers: tags taken from the plot are remembered per contraption
 * and recognised again when the block is placed.
 */
public final class PlotTanks {

    /** Override: {@code -Dctf.noTankNbtWins=true} turns this off. */
    static final boolean OFF = Boolean.getBoolean("ctf.noTankNbtWins");

    /** Per contraption, the fluid containers' tags taken from the plot, by identity. */
    private static final Map<Contraption, Set<CompoundTag>> FROM_THE_PLOT =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Per thread, false unless skipFluid set it. A caller that sets it must reset it, or the flag
     * stays set on that thread.
     */
    private static final ThreadLocal<Boolean> SKIP_FLUID = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static int skipped;

    private PlotTanks() {}

    /** Records a tag taken from a fluid container on the plot. */
    static void fromThePlot(Contraption contraption, CompoundTag nbt, BlockEntity plotBlockEntity) {
        if (!OFF && contraption != null && nbt != null && plotBlockEntity instanceof IMultiBlockEntityContainer.Fluid) {
            // An identity set: only this exact tag instance is recognised later. An equal tag does
            // not match.
            FROM_THE_PLOT.computeIfAbsent(contraption, c -> Collections.newSetFromMap(new IdentityHashMap<>())).add(nbt);
        }
    }

    /** Whether the placed fluid container's tag is one recorded from the plot. */
    public static boolean plotDataWins(Contraption contraption, CompoundTag nbt, BlockEntity placed) {
        // A null contraption finds no record, so the plot's data does not win.
        if (!OFF && nbt != null && placed instanceof IMultiBlockEntityContainer.Fluid) {
            Set<CompoundTag> tags = FROM_THE_PLOT.get(contraption);
            return tags != null && tags.contains(nbt);
        }
        return false;
    }

    public static void skipFluid(boolean skip) {
        SKIP_FLUID.set(skip);
    }

    public static boolean skippingFluid() {
        return SKIP_FLUID.get();
    }

    /** Call once the contraption is placed: drops what was recorded for it. */
    public static void placed(Contraption contraption) {
        FROM_THE_PLOT.remove(contraption);
    }
}
