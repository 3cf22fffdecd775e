// Stand-in for REI: where plugins add display categories, written from this project's calls; not the real API.
package me.shedaniel.rei.api.client.registry.category;

import me.shedaniel.rei.api.client.registry.display.DisplayCategory;

public interface CategoryRegistry {
    <T extends me.shedaniel.rei.api.common.display.Display> void add(DisplayCategory<T> category);
}
