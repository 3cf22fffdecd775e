// Stand-in for Minecraft: a villager's job, written from this project's calls; not the real API.
package net.minecraft.world.entity.npc;

import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.village.poi.PoiType;

public record VillagerProfession(String name, Predicate<Holder<PoiType>> heldJobSite,
                                 Predicate<Holder<PoiType>> acquirableJobSite) {
    public static final VillagerProfession NONE = new VillagerProfession("none", t -> false, t -> false);

    @Override
    public String toString() {
        return name;
    }
}
