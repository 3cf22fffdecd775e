/*
 * Routes each single-quad particle's render through ColorEffectParticleRendering by replacing the
 * vertex consumer given to the original render. wrap receives the particle, the original consumer,
 * its age and lifetime, and the partial tick. The camera and deltaTick reach the original
 * unchanged.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.client.render.ColorEffectParticleRendering;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(SingleQuadParticle.class)
public abstract class SingleQuadParticleColorEffectMixin extends Particle {
    /**
     * This constructor exists so the class compiles as a Particle subclass with access to the age
     * and lifetime fields.
     */
    protected SingleQuadParticleColorEffectMixin(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @WrapMethod(method = "render")
    private void gadgetsngizmos$colorEffect(
            VertexConsumer buffers,
            Camera camera,
            float deltaTick,
            Operation<Void> original
    ) {
        original.call(
                ColorEffectParticleRendering.wrap(this, buffers, age, lifetime, deltaTick),
                camera,
                deltaTick
        );
    }
}
