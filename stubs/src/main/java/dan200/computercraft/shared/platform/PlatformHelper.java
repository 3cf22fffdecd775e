// Stand-in for CC: Tweaked: the loader-specific helpers (here, finding an item's media), written from this project's calls; not the real API.
package dan200.computercraft.shared.platform;

import dan200.computercraft.api.media.IMedia;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.world.item.ItemStack;

public final class PlatformHelper {
    private static final PlatformHelper INSTANCE = new PlatformHelper();
    private final List<Function<ItemStack, IMedia>> providers = new ArrayList<>();

    private PlatformHelper() {
    }

    public static PlatformHelper get() {
        return INSTANCE;
    }

    /** Adds a media provider (the stand-in's way of registering one). */
    public void registerMediaProvider(Function<ItemStack, IMedia> provider) {
        providers.add(provider);
    }

    /** The media of the stack, from the first provider that knows it, or null. */
    public IMedia getMedia(ItemStack stack) {
        for (Function<ItemStack, IMedia> provider : providers) {
            IMedia media = provider.apply(stack);
            if (media != null) return media;
        }
        return null;
    }
}
