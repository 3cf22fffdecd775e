// Stand-in for Minecraft: the fluid at a block position (its type and level), written from this project's calls; not the real API.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null, 0);
    private final Fluid type;
    private final int amount;

    /** A fluid of the type with amount 1..8 (8: a source or full block). */
    public FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public boolean isEmpty() {
        return type == null;
    }

    /** Whether the fluid's id is in the tag (tags are read from the data files on the class path). */
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        net.minecraft.resources.ResourceLocation id = type == null ? null : net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(type);
        return id != null && tag.values().contains(id);
    }

    public Fluid getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    /** The surface height inside the block, 0..1 (a full fluid block stands 8/9 high). */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return isEmpty() ? 0.0F : amount / 9.0F;
    }


    /** The block state this fluid stands as on its own (water or air). */
    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() {
        return type != null && type.isSame(Fluids.WATER) ? net.minecraft.world.level.block.Blocks.WATER.defaultBlockState()
                : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }


    /** A source (full) fluid. */
    public boolean isSource() {
        return type != null && amount == 8;
    }
}
