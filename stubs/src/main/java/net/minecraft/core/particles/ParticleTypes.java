// Stand-in for Minecraft: the vanilla particle kinds the project names, written from this project's calls; not the real API.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType(false);

    private ParticleTypes() {
    }
}
