// Stand-in for Minecraft: block access with tint data (for rendering), here just block access, written from this project's calls; not the real API.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
    /** How bright a face pointing that way is drawn: down 0.5, up 1, north/south 0.8, east/west 0.6 (1 unshaded). */
    default float getShade(net.minecraft.core.Direction direction, boolean shade) {
        if (!shade) {
            return 1.0F;
        }
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }

    /** The light engine (the stand-in simulates no light). */
    default net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
        return new net.minecraft.world.level.lighting.LevelLightEngine();
    }

    /** The tint a resolver picks at a position; the stand-in has no biome colours, so white. */
    default int getBlockTint(net.minecraft.core.BlockPos pos, ColorResolver resolver) {
        return 0xFFFFFF;
    }
}
