// Stand-in for REI: the id of a display category, written from this project's calls; not the real API.
package me.shedaniel.rei.api.common.category;

import java.util.Objects;
import net.minecraft.resources.ResourceLocation;

public final class CategoryIdentifier<D> {
    private final ResourceLocation id;

    private CategoryIdentifier(ResourceLocation id) {
        this.id = id;
    }

    public static <D> CategoryIdentifier<D> of(ResourceLocation id) {
        return new CategoryIdentifier<>(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CategoryIdentifier<?> other && other.id.equals(id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
