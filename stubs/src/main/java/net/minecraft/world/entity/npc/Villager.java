// Stand-in for Minecraft: a villager, written from this project's calls; not the real API.
package net.minecraft.world.entity.npc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Villager extends PathfinderMob {
    private final Brain<Villager> brain = new Brain<>();
    private VillagerData villagerData = new VillagerData(VillagerProfession.NONE, 1);
    private boolean needsRestock;
    public int restocks;

    public Villager(Level level) {
        super(level);
    }

    public Brain<Villager> getBrain() {
        return brain;
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData villagerData) {
        this.villagerData = villagerData;
    }

    public boolean shouldRestock() {
        return needsRestock;
    }

    public void restock() {
        needsRestock = false;
        restocks++;
    }

    public void playWorkSound() {
    }

    public void refreshBrain(ServerLevel level) {
    }

    /**
     * Always false here; in the game a villager is a baby while its age is below zero.
     */
    public boolean isBaby() {
        return false;
    }

    /**
     * Always null here, unlike the game, which returns the player trading with it.
     */
    public Player getTradingPlayer() {
        return null;
    }

    /** Gives back the claim on the point of interest the memory names, and forgets it. */
    public void releasePoi(net.minecraft.world.entity.ai.memory.MemoryModuleType<net.minecraft.core.GlobalPos> memory) {
        brain.getMemory(memory).ifPresent(pos -> {
            if (level() instanceof ServerLevel server && server.dimension().equals(pos.dimension())) {
                server.getPoiManager().release(pos.pos());
            }
        });
        brain.eraseMemory(memory);
    }
}
