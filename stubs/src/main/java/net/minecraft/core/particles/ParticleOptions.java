// Stand-in for Minecraft: the data of one particle to show, written from this project's calls; not the real API.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
