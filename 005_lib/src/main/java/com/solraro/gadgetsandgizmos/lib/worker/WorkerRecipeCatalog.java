package com.solraro.gadgetsandgizmos.lib.worker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * The recipes workers look up, grouped by recipe type. The lookup is built from a level's recipes
 * (the library prepares it against the overworld once the server has started) and dropped
 * whenever tags reload or the server stops, since recipes match through tags.
 */
public final class WorkerRecipeCatalog {
    private static volatile Map<RecipeType<?>, List<RecipeHolder<?>>> lookup;

    private WorkerRecipeCatalog() {
    }

    public static void invalidate() {
        lookup = null;
    }

    public static void prepareLookup(ServerLevel level) {
        Map<RecipeType<?>, List<RecipeHolder<?>>> byType = new LinkedHashMap<>();
        for (RecipeHolder<?> holder : level.getRecipeManager().getRecipes()) {
            byType.computeIfAbsent(holder.value().getType(), ignored -> new ArrayList<>()).add(holder);
        }
        byType.replaceAll((type, holders) -> List.copyOf(holders));
        lookup = Map.copyOf(byType);
    }
}
