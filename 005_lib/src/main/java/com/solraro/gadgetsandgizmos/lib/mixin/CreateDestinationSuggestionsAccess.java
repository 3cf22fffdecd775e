/*
 * Exposes a setter for the private previous string of Create's train destination suggestions, so
 * callers can overwrite it.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.simibubi.create.content.trains.schedule.DestinationSuggestions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = DestinationSuggestions.class, remap = false)
public interface CreateDestinationSuggestionsAccess {
    @Accessor("previous")
    void gadgetsngizmos$previous(String previous);
}
