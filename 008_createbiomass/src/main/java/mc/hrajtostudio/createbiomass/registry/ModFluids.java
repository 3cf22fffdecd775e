/*
 * Registers the liquid biomass fluid as a group of linked entries: a NeoForge fluid type, source
 * and flowing fluids, a liquid block and a bucket item. Each uses its own deferred register under
 * the mod namespace. The entries refer to each other through suppliers, so every reference is
 * resolved only after registration. The register method attaches all four registers to the mod bus
 * and adds a client listener that renders the fluid with water textures tinted green.
 */
package mc.hrajtostudio.createbiomass.registry;

import mc.hrajtostudio.createbiomass.CreateBiomass;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class ModFluids {
    /**
     * These registers are separate from those in CreateBiomass but share its namespace, so entry
     * names must not clash across the two classes.
     */
    public static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(Registries.FLUID, CreateBiomass.MODID);
    public static final DeferredRegister<FluidType> FLUID_TYPES = DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, CreateBiomass.MODID);
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, CreateBiomass.MODID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, CreateBiomass.MODID);

    /**
     * The fluid type sets a density and viscosity of 1500 and 2000, above water's 1000 each. The
     * motion scale controls how strongly the flow pushes entities.
     */
    public static final DeferredHolder<FluidType, FluidType> LIQUID_BIOMASS_TYPE = FLUID_TYPES.register("liquid_biomass",
            () -> new FluidType(FluidType.Properties.create()
                    .descriptionId("fluid.createbiomass.liquid_biomass")
                    .density(1500)
                    .viscosity(2000)
                    .motionScale(0.007)
            ));

    /**
     * The source and flowing fluids share one Properties object. The fields it refers to are
     * declared below it, so they are wrapped in lambdas that read them only when called, after
     * class initialisation and registration. slopeFindDistance is how many blocks the flowing
     * fluid searches for a downhill path.
     */
    private static final BaseFlowingFluid.Properties LIQUID_BIOMASS_PROPERTIES = new BaseFlowingFluid.Properties(
            LIQUID_BIOMASS_TYPE,
            () -> ModFluids.SOURCE_LIQUID_BIOMASS.get(),
            () -> ModFluids.FLOWING_LIQUID_BIOMASS.get()
    )
            .bucket(() -> ModFluids.LIQUID_BIOMASS_BUCKET.get())
            .block(() -> ModFluids.LIQUID_BIOMASS_BLOCK.get())
            .slopeFindDistance(4);

    /**
     * The source fluid is the one the bucket and the liquid block place.
     */
    public static final DeferredHolder<Fluid, FlowingFluid> SOURCE_LIQUID_BIOMASS =
            FLUIDS.register("liquid_biomass",
                    () -> new BaseFlowingFluid.Source(LIQUID_BIOMASS_PROPERTIES));

    public static final DeferredHolder<Fluid, FlowingFluid> FLOWING_LIQUID_BIOMASS =
            FLUIDS.register("liquid_biomass_flowing",
                    () -> new BaseFlowingFluid.Flowing(LIQUID_BIOMASS_PROPERTIES));

    /**
     * The block copies water's behaviour, then overrides its map colour, collision, strength,
     * piston reaction and loot. Its supplier reads the source fluid holder, so the fluid must
     * already be registered when the block registry fills.
     */
    public static final DeferredHolder<Block, LiquidBlock> LIQUID_BIOMASS_BLOCK =
            BLOCKS.register("liquid_biomass_block",
                    () -> new LiquidBlock(SOURCE_LIQUID_BIOMASS.get(),
                            BlockBehaviour.Properties.ofFullCopy(Blocks.WATER)
                                    .mapColor(MapColor.COLOR_GREEN)
                                    .noCollission()
                                    .strength(100f)
                                    .pushReaction(PushReaction.DESTROY)
                                    .noLootTable()));

    /**
     * The bucket stacks to one and leaves an empty bucket behind when used in crafting.
     */
    public static final DeferredHolder<Item, Item> LIQUID_BIOMASS_BUCKET =
            ITEMS.register("liquid_biomass_bucket",
                    () -> new BucketItem(SOURCE_LIQUID_BIOMASS.get(),
                            new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(1)));

    /**
     * All four registers must be attached during mod construction, which CreateBiomass does by
     * calling this method.
     */
    public static void register(IEventBus eventBus) {
        FLUIDS.register(eventBus);
        FLUID_TYPES.register(eventBus);
        BLOCKS.register(eventBus);
        ITEMS.register(eventBus);

        // The listener is added on every side, but RegisterClientExtensionsEvent fires only on the
        // client.
        eventBus.addListener(ModFluids::registerClientExtensions);
    }

    private static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // The fluid reuses vanilla water's still and flowing textures, so its colour comes
        // entirely from the tint below.
        event.registerFluidType(new IClientFluidTypeExtensions() {
            private static final ResourceLocation WATER_STILL = ResourceLocation.parse("block/water_still");
            private static final ResourceLocation WATER_FLOW = ResourceLocation.parse("block/water_flow");

            @Override
            public ResourceLocation getStillTexture() {
                return WATER_STILL;
            }

            @Override
            public ResourceLocation getFlowingTexture() {
                return WATER_FLOW;
            }

            @Override
            public int getTintColor() {
                // The tint is an ARGB value; its alpha byte of 0xFF makes it fully opaque.
                return 0xFF139F3E;
            }
        }, LIQUID_BIOMASS_TYPE.get());


    }
}
