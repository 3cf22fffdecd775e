// Stand-in for Minecraft: a registry value given either as a holder or by its key, written from this project's calls; not the real API.
package net.minecraft.world.item;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

public record EitherHolder<T>(Optional<Holder<T>> holder, ResourceKey<T> key) {
    public EitherHolder(Holder<T> holder) {
        this(Optional.of(holder), holder.unwrapKey().orElse(null));
    }

    public EitherHolder(ResourceKey<T> key) {
        this(Optional.empty(), key);
    }
}
