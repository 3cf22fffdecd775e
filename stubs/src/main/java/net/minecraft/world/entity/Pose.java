// Stand-in for Minecraft: an entity's body pose, written from this project's calls; not the real API.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, LONG_JUMPING, DYING, CROAKING, USING_TONGUE, SITTING, ROARING, SNIFFING,
    EMERGING, DIGGING, SLIDING, SHOOTING, INHALING
}
