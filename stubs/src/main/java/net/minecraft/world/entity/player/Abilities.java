// Stand-in for Minecraft: what a player may do (instabuild: creative mode's free building), written from this project's calls; not the real API.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean instabuild;
    public boolean invulnerable;
    public boolean mayBuild = true;
    public boolean flying;
    public boolean mayfly;
}
