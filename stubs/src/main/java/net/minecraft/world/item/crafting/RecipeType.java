// Stand-in for Minecraft: a kind of recipe, written from this project's calls; not the real API.
package net.minecraft.world.item.crafting;

public interface RecipeType<T> {
    /** Furnace smelting. */
    RecipeType<Recipe<?>> SMELTING = simple("smelting");

    /** A recipe type known by its name. */
    static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
