// Stand-in for Minecraft: the kinds of points of interest, written from this project's calls; not the real API.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class PoiTypes {
    public static final ResourceKey<PoiType> HOME = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE,
            ResourceLocation.withDefaultNamespace("home"));
    private static final Holder<PoiType> HOME_TYPE = new Holder.Reference<>(HOME, new PoiType(java.util.Set.of(), 1, 1));

    private PoiTypes() {
    }

    /** Plain: the head half of a bed is a home; nothing else is a point of interest. */
    public static Optional<Holder<PoiType>> forState(BlockState state) {
        if (state != null && state.getBlock() instanceof BedBlock && state.hasProperty(BedBlock.PART)
                && state.getValue(BedBlock.PART) == BedPart.HEAD) {
            return Optional.of(HOME_TYPE);
        }
        return Optional.empty();
    }
}
