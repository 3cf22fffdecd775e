// Stand-in for Minecraft: whether tooltips show the advanced details, written from this project's calls; not the real API.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}
