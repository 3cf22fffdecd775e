// Stand-in for CC: Tweaked: an item a disk drive can read (its label and data mount), written from this project's calls; not the real API.
package dan200.computercraft.api.media;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public interface IMedia {
    String getLabel(HolderLookup.Provider registries, ItemStack stack);

    default boolean setLabel(ItemStack stack, String label) {
        return false;
    }

    default dan200.computercraft.api.filesystem.Mount createDataMount(ItemStack stack, ServerLevel level) {
        return null;
    }
}
