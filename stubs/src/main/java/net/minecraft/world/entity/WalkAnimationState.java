// Stand-in for Minecraft: how far a living entity's legs have swung, written from this project's calls; not the real API.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float position;
    private float speed;

    public float position() {
        return position;
    }

    public float speed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void update(float movement, float multiplier) {
        speed += (Math.min(movement * 4.0F, 1.0F) - speed) * multiplier;
        position += speed;
    }
}
