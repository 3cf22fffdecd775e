// Stand-in for REI: where plugins add displays, written from this project's calls; not the real API.
package me.shedaniel.rei.api.client.registry.display;

import me.shedaniel.rei.api.common.display.Display;
import net.minecraft.world.item.crafting.RecipeManager;

public interface DisplayRegistry {
    void add(Display display);

    RecipeManager getRecipeManager();
}
