// Stand-in for Minecraft: an entity with AI, written from this project's calls; not the real API.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    protected PathNavigation navigation;

    public void setNoAi(boolean noAi) {
    }

    public Mob(Level level) {
        super(level);
        this.navigation = new PathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    private final net.minecraft.world.entity.ai.control.MoveControl moveControl = new net.minecraft.world.entity.ai.control.MoveControl(this);

    public net.minecraft.world.entity.ai.control.MoveControl getMoveControl() {
        return moveControl;
    }

    /** The eyes are at 85% of the stand-in's height. */
    public net.minecraft.world.phys.Vec3 getEyePosition() {
        return position().add(0.0D, 1.53D, 0.0D);
    }
}
