// Stand-in for JEI: an ingredient with its type, written from this project's calls; not the real API.
package mezz.jei.api.ingredients;

public interface ITypedIngredient<T> {
    T getIngredient();

    default java.util.Optional<net.minecraft.world.item.ItemStack> getItemStack() {
        return getIngredient() instanceof net.minecraft.world.item.ItemStack stack ? java.util.Optional.of(stack) : java.util.Optional.empty();
    }
}
