package calvobex;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps fobs saved under the old id.
 *
 * A block or item id is saved into the world by name, and an unknown block id
 * loads as air. So the old id `interactive_sticker` is registered as an alias
 * for `functional_fob` in the block and item registries, and fobs from worlds
 * saved before the rename still load.
 */
public final class FobRename {

    private static boolean installed;

    private FobRename() {}

    /** Registers the aliases; later calls do nothing. */
    public static void install() {
        // A second call returns here and registers nothing again.
        if (installed) return;
        // The flag is set before the try, so a failed alias is not tried again on a later call.
        installed = true;
        ResourceLocation from = ResourceLocation.fromNamespaceAndPath(
                "create_train_functionality", "interactive_sticker");
        ResourceLocation to = ResourceLocation.fromNamespaceAndPath(
                "create_train_functionality", "functional_fob");
        try {
            // The block alias covers fobs placed in the world, and the item alias covers fobs
            // carried in inventories. Both calls are in one try, so if the item call throws, the
            // block alias stays registered.
            BuiltInRegistries.BLOCK.addAlias(from, to);
            BuiltInRegistries.ITEM.addAlias(from, to);
            TrainFunctionality.LOG.info("[CTF] '{}' is an alias for '{}' in the block and item"
                    + " registries, so fobs placed or carried in a world made before the rename still"
                    + " load. Do not remove this: an old save keeps saying the old name for as long"
                    + " as it exists, and without the alias every one of those fobs becomes air.",
                    from, to);
        } catch (RuntimeException | LinkageError e) {
            // Not fatal, but logged so the loss is not silent.
            TrainFunctionality.LOG.error("[CTF] could not alias '{}' to '{}' ({}). A world saved"
                    + " before the fob was renamed will LOSE every fob placed in it. Please report this.",
                    from, to, e.toString());
        }
    }

    /** Whether install has run. */
    public static boolean installed() { return installed; }
}
