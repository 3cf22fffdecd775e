// Stand-in for Minecraft: a copper block that oxidizes in stages, written from this project's calls; not the real API.
package net.minecraft.world.level.block;

public interface WeatheringCopper {
    enum WeatherState { UNAFFECTED, EXPOSED, WEATHERED, OXIDIZED }

    WeatherState getAge();
}
