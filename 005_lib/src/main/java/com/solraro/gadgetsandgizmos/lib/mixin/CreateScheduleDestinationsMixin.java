/*
 * Feeds a schedule screen's destination suggestions from the server when the schedule item is a
 * ScheduleDestinationProvider. Opening the screen sends a Request tagged with the menu's container
 * id and a fresh random token. The callback given to clientHandler accepts only the response
 * matching both, and refills a list that getViableStations then returns in place of the usual
 * stations. Closing the screen drops the token and passes a no-op callback, so a reply that
 * arrives afterwards changes nothing.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.create.schedule.ScheduleDestinationPackets;
import com.solraro.gadgetsandgizmos.lib.create.schedule.ScheduleDestinationProvider;
import com.simibubi.create.content.trains.schedule.DestinationSuggestions;
import com.simibubi.create.content.trains.schedule.IScheduleInput;
import com.simibubi.create.content.trains.schedule.ScheduleScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.createmod.catnip.data.IntAttached;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ScheduleScreen.class, remap = false)
public abstract class CreateScheduleDestinationsMixin {
    /**
     * One list instance lasts for the screen's lifetime. getViableStations hands out this same
     * object, so it is empty until a response arrives and is then refilled in place.
     */
    @Unique private final List<IntAttached<String>> gadgetsngizmos$destinations = new ArrayList<>();
    /**
     * Non-null while a request is outstanding or answered; null before init and after removed.
     */
    @Unique private UUID gadgetsngizmos$requestToken;
    @Shadow private DestinationSuggestions destinationSuggestions;

    @Inject(method = "init", at = @At("TAIL"))
    private void gadgetsngizmos$requestDestinations(CallbackInfo callback) {
        ScheduleScreen screen = (ScheduleScreen) (Object) this;
        if (!(screen.getMenu().contentHolder.getItem() instanceof ScheduleDestinationProvider)) return;
        // init can run again on the same screen, so only the first call sends a request.
        if (gadgetsngizmos$requestToken != null) return;
        gadgetsngizmos$requestToken = UUID.randomUUID();
        ScheduleDestinationPackets.clientHandler(response -> {
            // Replies for another menu or an earlier token are ignored. After removed the token is
            // null, so equals fails for every reply.
            if (screen.getMenu().containerId != response.containerId()
                    || !response.token().equals(gadgetsngizmos$requestToken)) return;
            gadgetsngizmos$destinations.clear();
            for (ScheduleDestinationProvider.Destination destination : response.destinations()) {
                // Each destination becomes its distance paired with its name.
                gadgetsngizmos$destinations.add(IntAttached.with(destination.distance(), destination.name()));
            }
            // The accessor's previous value is reset to null before updateCommandInfo runs. This
            // step is skipped while no suggestion box exists yet.
            if (destinationSuggestions != null) {
                ((CreateDestinationSuggestionsAccess) destinationSuggestions).gadgetsngizmos$previous(null);
                destinationSuggestions.updateCommandInfo();
            }
        });
        PacketDistributor.sendToServer(new ScheduleDestinationPackets.Request(
                screen.getMenu().containerId, gadgetsngizmos$requestToken));
    }

    /**
     * Cancels the original only for provider items, and all other schedules keep the normal
     * station list.
     */
    @Inject(method = "getViableStations", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$customDestinations(IScheduleInput field, CallbackInfoReturnable<List<IntAttached<String>>> callback) {
        ScheduleScreen screen = (ScheduleScreen) (Object) this;
        if (screen.getMenu().contentHolder.getItem() instanceof ScheduleDestinationProvider) {
            callback.setReturnValue(gadgetsngizmos$destinations);
        }
    }

    @Inject(method = "removed", at = @At("TAIL"))
    private void gadgetsngizmos$releaseDestinations(CallbackInfo callback) {
        if (gadgetsngizmos$requestToken == null) return;
        gadgetsngizmos$requestToken = null;
        ScheduleDestinationPackets.clientHandler(response -> {});
    }
}
