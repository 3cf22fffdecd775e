/*
 * Declares the mod's five plain items in one deferred register under the mod id. Each holder
 * resolves to its Item only after register hands ITEMS to the mod event bus and registration has
 * run.
 */
package mc.hrajtostudio.createbiomass.registry;

import mc.hrajtostudio.createbiomass.CreateBiomass;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's plain items. Their uses (furnace fuel, the blaze burner cake, the fertilizer) are
 * handled by events in ClientModEvents, not by item subclasses.
 */
public class ModItems {
    /**
     * All holders below come from this register, so every item shares the mod's namespace and
     * takes its path from the string passed to register.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, CreateBiomass.MODID);

    /**
     * Empty Item.Properties gives default stack size and no extra behaviour.
     */
    public static final DeferredHolder<Item, Item> BIOMASS_MUSH = ITEMS.register("biomass_mush",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> BIO_PELLET = ITEMS.register("bio_pellet",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> BIOMASS_POWDER = ITEMS.register("biomass_powder",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> BIO_CHARGED_CAKE = ITEMS.register("bio_charged_cake",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> MECHANICAL_FERTILIZER = ITEMS.register("mechanical_fertilizer",
            () -> new Item(new Item.Properties()));

    /**
     * Call once with the mod event bus during mod construction; a holder's get() fails until
     * registration has fired.
     */
    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
