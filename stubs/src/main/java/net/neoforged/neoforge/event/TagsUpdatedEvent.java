// Stand-in for NeoForge: the game-bus event after tags were (re)loaded, written from this project's calls; not the real API.
package net.neoforged.neoforge.event;

import net.minecraft.core.RegistryAccess;
import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
    public enum UpdateCause {
        SERVER_DATA_LOAD,
        CLIENT_PACKET_RECEIVED
    }

    private final RegistryAccess registryAccess;
    private final UpdateCause cause;

    public TagsUpdatedEvent(RegistryAccess registryAccess, UpdateCause cause) {
        this.registryAccess = registryAccess;
        this.cause = cause;
    }
}
