// Stand-in for Minecraft: a particle kind that carries no data, so it is its own options, written from this project's calls; not the real API.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    protected SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    @Override
    public SimpleParticleType getType() {
        return this;
    }

    /** No data: the codec reads and writes nothing but the kind itself. */
    @Override
    public com.mojang.serialization.MapCodec<SimpleParticleType> codec() {
        return new com.mojang.serialization.MapCodec<>((com.mojang.datafixers.kinds.App<?, SimpleParticleType>) null);
    }

    @Override
    public net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, SimpleParticleType> streamCodec() {
        return net.minecraft.network.codec.StreamCodec.unit(this);
    }
}
