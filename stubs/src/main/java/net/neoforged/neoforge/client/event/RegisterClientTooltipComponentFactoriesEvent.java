// Stand-in for NeoForge client: the mod-bus event mapping tooltip data to client tooltip parts, written from this project's calls; not the real API.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientTooltipComponentFactoriesEvent extends Event implements IModBusEvent {
    private final Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> factories = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends TooltipComponent> void register(Class<T> type, Function<? super T, ? extends ClientTooltipComponent> factory) {
        if (factories.put(type, data -> factory.apply((T) data)) != null) {
            throw new IllegalStateException("Duplicate tooltip component factory for " + type);
        }
    }

    /** The client part for the data, through the factory registered for its class (for the host and tests). */
    public ClientTooltipComponent create(TooltipComponent data) {
        Function<TooltipComponent, ClientTooltipComponent> factory = factories.get(data.getClass());
        return factory == null ? null : factory.apply(data);
    }
}
