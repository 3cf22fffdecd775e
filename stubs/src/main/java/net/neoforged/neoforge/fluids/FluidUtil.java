// Stand-in for NeoForge: helpers that move fluid between container items and fluid handlers (the stand-in knows buckets), written from this project's calls; not the real API.
package net.neoforged.neoforge.fluids;

import java.util.Optional;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class FluidUtil {
    private static final int BUCKET = 1000;

    private FluidUtil() {
    }

    /** The fluid a filled bucket holds (1000 mB), or empty. */
    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        if (!container.isEmpty() && container.getItem() instanceof BucketItem bucket && bucket.content != null && bucket.content != Fluids.EMPTY) {
            return Optional.of(new FluidStack(bucket.content, BUCKET));
        }
        return Optional.empty();
    }

    /** Fills one empty bucket of the stack from the source; the result is the filled bucket. */
    public static FluidActionResult tryFillContainer(ItemStack container, IFluidHandler source, int maxAmount, Player player, boolean doFill) {
        if (container.isEmpty() || !container.is(Items.BUCKET) || maxAmount < BUCKET) {
            return FluidActionResult.FAILURE;
        }
        FluidStack available = source.drain(BUCKET, IFluidHandler.FluidAction.SIMULATE);
        if (available.getAmount() != BUCKET) {
            return FluidActionResult.FAILURE;
        }
        Fluid fluid = available.getFluid();
        ItemStack filled = new ItemStack(fluid.getBucket());
        if (filled.isEmpty() || filled.is(Items.AIR)) {
            return FluidActionResult.FAILURE;
        }
        if (doFill) {
            source.drain(available, IFluidHandler.FluidAction.EXECUTE);
        }
        return new FluidActionResult(filled);
    }

    /** Empties one filled bucket of the stack into the destination when it takes all of it; the result is the empty bucket. */
    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler destination, int maxAmount, Player player, boolean doDrain) {
        Optional<FluidStack> contained = getFluidContained(container);
        if (contained.isEmpty() || maxAmount < BUCKET) {
            return FluidActionResult.FAILURE;
        }
        if (destination.fill(contained.get(), IFluidHandler.FluidAction.SIMULATE) != BUCKET) {
            return FluidActionResult.FAILURE;
        }
        if (doDrain) {
            destination.fill(contained.get(), IFluidHandler.FluidAction.EXECUTE);
        }
        return new FluidActionResult(new ItemStack(Items.BUCKET));
    }
}
