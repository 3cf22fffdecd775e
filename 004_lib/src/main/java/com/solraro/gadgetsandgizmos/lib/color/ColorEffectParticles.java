/*
 * Registers one particle type whose options wrap another particle's options together with a group
 * id and a color preset, so a colored variant of any particle can be sent and saved. register must
 * receive the mod event bus before TYPE or Options.getType is used, because TYPE resolves through
 * the deferred register. Callers build options through wrap, which returns the original unchanged
 * when there is nothing to apply. They check enabled against a per-group policy that
 * registerPolicy accepts once per id.
 */
package com.solraro.gadgetsandgizmos.lib.color;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ColorEffectParticles {
    private static final DeferredRegister<ParticleType<?>> TYPES = DeferredRegister.create(
        Registries.PARTICLE_TYPE, "gadgetsngizmos");
    /**
     * A concurrent map, so putIfAbsent makes the duplicate check and the insert one atomic step.
     */
    private static final Map<ResourceLocation, BooleanSupplier> ENABLED = new ConcurrentHashMap<>();

    /**
     * Both codecs delegate to Options, so the type only carries the wrapped options.
     */
    public static final Supplier<ParticleType<Options>> TYPE = TYPES.register("color_effect", () ->
        new ParticleType<>(false) {
            public MapCodec<Options> codec() {
                return Options.CODEC;
            }

            public StreamCodec<? super RegistryFriendlyByteBuf, Options> streamCodec() {
                return Options.STREAM_CODEC;
            }
        });

    private ColorEffectParticles() {
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    public static void registerPolicy(ResourceLocation id, BooleanSupplier enabled) {
        // putIfAbsent keeps the first policy; a second registration for the same id throws instead
        // of replacing it.
        if (ENABLED.putIfAbsent(id, enabled) != null)
            throw new IllegalArgumentException("Duplicate color effect policy: " + id);
    }

    public static boolean enabled(ResourceLocation id) {
        BooleanSupplier policy = ENABLED.get(id);
        // An id with no registered policy counts as disabled.
        return policy != null && policy.getAsBoolean();
    }

    public static ParticleOptions wrap(ParticleOptions original, ResourceLocation group, ColorEffectPreset preset) {
        // Already-wrapped options are returned as they are, so the constructor's no-nesting check
        // never throws from here. A preset that is neither active nor additive also leaves the
        // original untouched.
        if (original instanceof Options || !preset.active() && !preset.additive()) return original;
        return new Options(original, group, preset);
    }

    public record Options(ParticleOptions original, ResourceLocation group, ColorEffectPreset preset)
        implements ParticleOptions {
        public Options {
            // Both codecs build through this constructor, so data that nests wrapped options also
            // fails when decoded.
            if (original instanceof Options) throw new IllegalArgumentException(
                "Nested color effect particles are not supported");
        }

        public static final MapCodec<Options> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                ParticleTypes.CODEC.fieldOf("original").forGetter(Options::original),
                ResourceLocation.CODEC.fieldOf("group").forGetter(Options::group),
                ColorEffectPreset.CODEC.fieldOf("preset").forGetter(Options::preset)
            ).apply(instance, Options::new));

        public static final StreamCodec<RegistryFriendlyByteBuf, Options> STREAM_CODEC =
            new StreamCodec<>() {
                public Options decode(RegistryFriendlyByteBuf buf) {
                    // Field order must match encode: the original particle, then the group id,
                    // then the preset as a compound tag.
                    ParticleOptions original = ParticleTypes.STREAM_CODEC.decode(buf);
                    ResourceLocation group = buf.readResourceLocation();
                    CompoundTag preset = ByteBufCodecs.COMPOUND_TAG.decode(buf);
                    return new Options(original, group, ColorEffectPreset.read(preset));
                }

                public void encode(RegistryFriendlyByteBuf buf, Options val) {
                    ParticleTypes.STREAM_CODEC.encode(buf, val.original);
                    buf.writeResourceLocation(val.group);
                    ByteBufCodecs.COMPOUND_TAG.encode(buf, val.preset.write());
                }
            };

        public ParticleType<?> getType() {
            return TYPE.get();
        }
    }
}
