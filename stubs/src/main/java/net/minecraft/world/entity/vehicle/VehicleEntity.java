// Stand-in for Minecraft: a rideable vehicle (boats, minecarts), written from this project's calls; not the real API.
package net.minecraft.world.entity.vehicle;

public abstract class VehicleEntity extends net.minecraft.world.entity.Entity {
    protected VehicleEntity(net.minecraft.world.level.Level level) {
        super(level);
    }
}
