/*
 * Serves as the mod's entry point. It declares a creative tab that lists the mod's items and
 * bucket. The constructor attaches the deferred registers of this class, ModItems and ModFluids to
 * the mod event bus and registers the common config spec. On the client distribution only, it also
 * hands off to the client setup class.
 */
package mc.hrajtostudio.createbiomass;

import com.mojang.logging.LogUtils;

import mc.hrajtostudio.createbiomass.registry.ModFluids;
import mc.hrajtostudio.createbiomass.registry.ModItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

@Mod(CreateBiomass.MODID)

public class CreateBiomass {
    public static final String MODID = "createbiomass";
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, MODID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /**
     * The builder supplier runs when the creative tab registry fills. The icon and item list are
     * lambdas, so the ModItems and ModFluids holders are resolved only when the tab is built or
     * shown, after those registries are populated.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BIOMASS_TAB = CREATIVE_MODE_TABS.register("biomass_tab", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.createbiomass"))
            .icon(() -> new ItemStack(ModItems.BIO_PELLET.get()))
            .displayItems((parameters, output) -> {
                // Entries appear in the tab in the same order as these accept calls.
                output.accept(ModItems.BIOMASS_MUSH.get());
                output.accept(ModItems.BIO_PELLET.get());
                output.accept(ModItems.BIOMASS_POWDER.get());
                output.accept(ModItems.BIO_CHARGED_CAKE.get());
                output.accept(ModItems.MECHANICAL_FERTILIZER.get());
                output.accept(ModFluids.LIQUID_BIOMASS_BUCKET.get());
            }).build());

    /**
     * Every DeferredRegister must be attached during construction, before the mod bus fires its
     * registry events; a register attached later never gets its entries added.
     */
    public CreateBiomass(IEventBus modEventBus, ModContainer modContainer) {
        BLOCKS.register(modEventBus);
        ModItems.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
        ModFluids.register(modEventBus);

        // Registering the spec as COMMON makes it load on both client and server, and loading it
        // triggers Config.onLoad.
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);

        // CreateBiomassClient refers to client GUI classes, so it is only reached when running on
        // the client distribution.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            CreateBiomassClient.registerClient(modEventBus, modContainer);
        }
    }

}
