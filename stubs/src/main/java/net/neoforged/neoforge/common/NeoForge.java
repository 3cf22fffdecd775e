// Stand-in for NeoForge: the game event bus, written from this project's calls; not the real API.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    /** The game bus; it refuses listeners for events that belong on a mod's bus. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().classChecker(type -> {
        if (IModBusEvent.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(type + " is a mod bus event and cannot be listened to on the game bus");
        }
    }).build();

    private NeoForge() {
    }
}
