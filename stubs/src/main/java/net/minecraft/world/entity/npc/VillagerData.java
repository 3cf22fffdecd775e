// Stand-in for Minecraft: a villager's type, profession and level, written from this project's calls; not the real API.
package net.minecraft.world.entity.npc;

public record VillagerData(VillagerProfession profession, int level) {
    public VillagerProfession getProfession() {
        return profession;
    }

    public VillagerData setProfession(VillagerProfession profession) {
        return new VillagerData(profession, level);
    }

    public int getLevel() {
        return level;
    }
}
