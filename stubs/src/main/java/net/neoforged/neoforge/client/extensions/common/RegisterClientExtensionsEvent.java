// Stand-in for NeoForge client: the mod-bus event (client only) where client extensions of fluid types are given, written from this project's calls; not the real API.
package net.neoforged.neoforge.client.extensions.common;

import java.util.IdentityHashMap;
import java.util.Map;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.fluids.FluidType;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private final Map<FluidType, IClientFluidTypeExtensions> fluidTypes = new IdentityHashMap<>();

    public void registerFluidType(IClientFluidTypeExtensions extensions, FluidType... types) {
        for (FluidType type : types) {
            if (fluidTypes.putIfAbsent(type, extensions) != null) {
                throw new IllegalStateException("Duplicate client extensions registration for fluid type " + type.getDescriptionId());
            }
        }
    }

    /** The extensions given for a type, or null (the host reads this when it draws the fluid). */
    public IClientFluidTypeExtensions getFluidType(FluidType type) {
        return fluidTypes.get(type);
    }
    private final Map<net.minecraft.world.item.Item, IClientItemExtensions> items = new IdentityHashMap<>();

    public void registerItem(IClientItemExtensions extensions, net.minecraft.world.item.Item... items) {
        for (net.minecraft.world.item.Item item : items) {
            if (this.items.putIfAbsent(item, extensions) != null) {
                throw new IllegalStateException("Duplicate client extensions registration for item " + item);
            }
        }
    }

    /** The extensions given for an item, or null. */
    public IClientItemExtensions getItem(net.minecraft.world.item.Item item) {
        return items.get(item);
    }
}
