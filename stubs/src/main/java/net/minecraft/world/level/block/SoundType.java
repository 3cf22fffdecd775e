// Stand-in for Minecraft: the sounds a block makes (the stand-in plays none), written from this project's calls; not the real API.
package net.minecraft.world.level.block;

/**
 * Defines only the STONE, GRAVEL and NETHERITE_BLOCK sound types, where Minecraft has many more,
 * and builds their events as unregistered variable-range events rather than using the registered
 * SoundEvents entries.
 */
public class SoundType {
    public static final SoundType STONE = named("stone");
    public static final SoundType GRAVEL = named("gravel");
    public static final SoundType NETHERITE_BLOCK = named("netherite_block");

    private final float volume;
    private final float pitch;
    private final net.minecraft.sounds.SoundEvent breakSound;
    private final net.minecraft.sounds.SoundEvent stepSound;
    private final net.minecraft.sounds.SoundEvent placeSound;
    private final net.minecraft.sounds.SoundEvent hitSound;
    private final net.minecraft.sounds.SoundEvent fallSound;

    public SoundType(float volume, float pitch, net.minecraft.sounds.SoundEvent breakSound, net.minecraft.sounds.SoundEvent stepSound,
            net.minecraft.sounds.SoundEvent placeSound, net.minecraft.sounds.SoundEvent hitSound, net.minecraft.sounds.SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    /** minecraft:block.NAME.break, .step, .place, .hit and .fall at volume and pitch 1. */
    private static SoundType named(String name) {
        java.util.function.Function<String, net.minecraft.sounds.SoundEvent> sound = kind -> net.minecraft.sounds.SoundEvent.createVariableRangeEvent(
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("block." + name + "." + kind));
        return new SoundType(1.0F, 1.0F, sound.apply("break"), sound.apply("step"), sound.apply("place"), sound.apply("hit"), sound.apply("fall"));
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public net.minecraft.sounds.SoundEvent getBreakSound() {
        return breakSound;
    }

    public net.minecraft.sounds.SoundEvent getStepSound() {
        return stepSound;
    }

    public net.minecraft.sounds.SoundEvent getPlaceSound() {
        return placeSound;
    }

    public net.minecraft.sounds.SoundEvent getHitSound() {
        return hitSound;
    }

    public net.minecraft.sounds.SoundEvent getFallSound() {
        return fallSound;
    }
}
