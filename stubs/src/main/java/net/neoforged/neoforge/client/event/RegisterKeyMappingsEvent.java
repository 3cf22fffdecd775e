// Stand-in for NeoForge client: the mod-bus event where key mappings are registered, written from this project's calls; not the real API.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }

    /** The mappings registered so far (for the host and tests). */
    public List<KeyMapping> getMappings() {
        return mappings;
    }
}
