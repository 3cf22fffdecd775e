/*
 * Builds the server config spec once in a static initializer, with one blast_physics section that
 * holds a master switch and four numeric settings. Those settings set the reach of an impulse,
 * scale its strength and cap it. The public value handles are read by the explosion handler on
 * each detonation. They hold loaded values only once the spec has been registered with the mod
 * container.
 */
package com.nordalix.aeronauticsblastphysics.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class BlastPhysicsConfig {
    public static final ModConfigSpec SERVER_SPEC;
    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.DoubleValue BLAST_RADIUS_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue IMPULSE_PER_POWER_BLOCK;
    public static final ModConfigSpec.DoubleValue MAXIMUM_EFFECTIVE_AREA;
    public static final ModConfigSpec.DoubleValue MAXIMUM_VELOCITY_CHANGE;

    static {
        final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Everything defined between push and pop is nested under blast_physics, and a key defined
        // after pop lands at the top level.
        builder.comment("Explosion impulses applied to Sable rigid-body craft.").push("blast_physics");
        ENABLED = builder
            .comment("Master switch for explosion-driven craft movement.")
            .define("enabled", true);
        BLAST_RADIUS_MULTIPLIER = builder
            .comment(
                "Multiplies the explosion power to determine impulse reach.",
                "The default 2.0 matches vanilla's entity knockback reach."
            )
            .defineInRange("blast_radius_multiplier", 2.0D, 0.0D, 16.0D);
        IMPULSE_PER_POWER_BLOCK = builder
            .comment(
                "Impulse per block of projected craft area and point of explosion power.",
                "Increase this when heavy craft do not move enough."
            )
            .defineInRange("impulse_per_power_block", 2.0D, 0.0D, 1000.0D);
        MAXIMUM_EFFECTIVE_AREA = builder
            .comment(
                "Maximum projected area used for one craft, in square blocks.",
                "This limits pathological sparse or extremely large bounding boxes."
            )
            .defineInRange("maximum_effective_area", 4096.0D, 1.0D, 1_000_000.0D);
        MAXIMUM_VELOCITY_CHANGE = builder
            .comment(
                "Maximum linear velocity change contributed by one explosion.",
                "The cap scales the maximum impulse with the craft's mass."
            )
            .defineInRange("maximum_velocity_change", 40.0D, 0.0D, 10_000.0D);
        builder.pop();
        SERVER_SPEC = builder.build();
    }

    private BlastPhysicsConfig() {
    }
}
