// Stand-in for Minecraft: a kind of particle, written from this project's calls; not the real API.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }

    /** How the options of this kind are written in data (commands, saved data). */
    public abstract com.mojang.serialization.MapCodec<T> codec();

    /** How the options of this kind travel over the network. */
    public abstract net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec();
}
