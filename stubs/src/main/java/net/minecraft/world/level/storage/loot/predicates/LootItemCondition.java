// Stand-in for Minecraft: a condition a loot table entry asks, written from this project's calls; not the real API.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
}
