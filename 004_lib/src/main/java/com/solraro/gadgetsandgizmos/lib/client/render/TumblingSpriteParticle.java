/*
 * Spawns and animates a small textured particle that sways and spins as it falls, then stops where
 * it meets the world. Provider asks a shared ClientParticleBudget for a slot before building each
 * particle, and each particle hands its slot back at most once in remove. Collision is handled in
 * move through WorldParticleCollision instead of vanilla physics. move sets the onGround flag that
 * tick reads to stop the spin and drift once the particle has landed.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * One particle of a burst, tumbling through the air and coming to rest on whatever it
 * lands on.
 */
public final class TumblingSpriteParticle extends TextureSheetParticle {
    /**
     * Shared with every particle from the same Provider; this particle holds one slot from
     * creation until remove.
     */
    private final ClientParticleBudget budget;
    private final float spin;
    private final float phase;

    private TumblingSpriteParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
            SpriteSet sprites, float quadSize, int lifetime, ClientParticleBudget budget) {
        super(level, x, y, z);
        this.budget = budget;
        xd = xSpeed;
        yd = ySpeed;
        zd = zSpeed;
        // Scales the given size by a random factor in [0.7, 1.3), so a size of 0.1 gives 0.07 up
        // to just under 0.13.
        this.quadSize = quadSize * (0.7F + random.nextFloat() * 0.6F);
        // Adds up to half the base lifetime again, so a base of 20 gives 20 to 29 ticks. max(1,
        // ...) keeps the bound of nextInt positive when the base is 1.
        this.lifetime = lifetime + random.nextInt(Math.max(1, lifetime / 2));
        gravity = 0.3F;
        friction = 0.96F;
        // Vanilla collision is off because move clips the motion itself.
        hasPhysics = false;
        phase = random.nextFloat() * (float) (Math.PI * 2.0);
        spin = (0.12F + random.nextFloat() * 0.2F) * (random.nextBoolean() ? 1.0F : -1.0F);
        // Both rolls start at phase, so the first frame does not interpolate up from zero.
        roll = oRoll = phase;
        pickSprite(sprites);
        setSize(0.04F, 0.04F);
    }

    @Override
    public void tick() {
        // Stored before super.tick so render can interpolate between the previous tick's roll and
        // the new one.
        oRoll = roll;
        super.tick();
        // super.tick can expire the particle by age, and then spin, drift and fade are skipped.
        if (removed) {
            return;
        }
        if (!onGround) {
            roll += spin;
            // A small sideways sway with different frequencies on x and z, offset by phase so the
            // particles of a burst do not move in step.
            xd += Mth.sin(age * 0.3F + phase) * 0.003D;
            zd += Mth.cos(age * 0.23F + phase) * 0.003D;
        }
        // Fades over the last 12 ticks: with lifetime 30 and age 24 alpha is 6/12 = 0.5, and it
        // stays 1 before that.
        alpha = Mth.clamp((lifetime - age) / 12.0F, 0.0F, 1.0F);
    }

    @Override
    public void move(double x, double y, double z) {
        Vec3 moved = WorldParticleCollision.clipMotion(level, new Vec3(this.x, this.y, this.z), new Vec3(x, y, z));
        super.move(moved.x, moved.y, moved.z);
        // The particle counts as landed only when it moves downward and the clip shortened the
        // vertical part.
        onGround = y < 0.0D && Math.abs(moved.y - y) > 1.0E-6D;
        // Each axis that the clip shortened loses its velocity, so the particle stops pushing into
        // the surface.
        if (Math.abs(moved.x - x) > 1.0E-6D) {
            xd = 0.0D;
        }
        if (Math.abs(moved.y - y) > 1.0E-6D) {
            yd = 0.0D;
        }
        if (Math.abs(moved.z - z) > 1.0E-6D) {
            zd = 0.0D;
        }
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
        float time = age + partialTicks;
        // Faces the camera, applies the interpolated roll, then a Y wobble of up to 1.2 radians
        // driven by spin and phase.
        Quaternionf rotation = new Quaternionf(camera.rotation()).rotateZ(Mth.lerp(partialTicks, oRoll, roll)).rotateY(Mth.sin(time * spin + phase) * 1.2F);
        renderRotatedQuad(buffer, camera, rotation, partialTicks);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    public void remove() {
        // Without this guard a second call would release the budget slot twice.
        if (removed) {
            return;
        }
        super.remove();
        budget.release(level);
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final float size;
        private final int lifetime;
        /**
         * A single budget per Provider instance, shared by all the particles it creates.
         */
        private final ClientParticleBudget budget = new ClientParticleBudget(2048, 128);

        public Provider(SpriteSet sprites, float size, int lifetime) {
            if (sprites == null || !Float.isFinite(size) || size <= 0.0F || lifetime < 1) {
                throw new IllegalArgumentException("Sprites, a positive size and lifetime are required");
            }
            this.sprites = sprites;
            this.size = size;
            this.lifetime = lifetime;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double xSpeed, double ySpeed, double zSpeed) {
            // Returning null when no slot is free means no particle is spawned for this request.
            if (!budget.tryAcquire(level)) {
                return null;
            }
            return new TumblingSpriteParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites, size, lifetime, budget);
        }
    }
}
