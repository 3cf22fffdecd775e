// Stand-in for Minecraft: the sounds a block makes (the stand-in plays none), written from this project's calls; not the real API.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType GRAVEL = new SoundType();
    public static final SoundType NETHERITE_BLOCK = new SoundType();
}
