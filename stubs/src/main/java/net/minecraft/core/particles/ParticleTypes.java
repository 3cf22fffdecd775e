// Stand-in for Minecraft: the vanilla particle kinds the project names, written from this project's calls; not the real API.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType(false);

    /** Particle options in data: the kind's id beside the kind's own fields. */
    public static final com.mojang.serialization.Codec<ParticleOptions> CODEC = new com.mojang.serialization.Codec.Primitive<>("particle");

    /** Particle options over the network: the kind's registry id, then the kind's own stream codec. */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ParticleOptions> STREAM_CODEC =
        net.minecraft.network.codec.StreamCodec.of(ParticleTypes::encode, ParticleTypes::decode);

    @SuppressWarnings("unchecked")
    private static <T extends ParticleOptions> void encode(net.minecraft.network.RegistryFriendlyByteBuf buf, ParticleOptions options) {
        ParticleType<T> type = (ParticleType<T>) options.getType();
        buf.writeResourceLocation(net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.getKey(type));
        ((net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, T>) type.streamCodec()).encode(buf, (T) options);
    }

    private static ParticleOptions decode(net.minecraft.network.RegistryFriendlyByteBuf buf) {
        ParticleType<?> type = net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.get(buf.readResourceLocation());
        return type.streamCodec().decode(buf);
    }

    private ParticleTypes() {
    }
}
