/*
 * Exercises the mod on a dedicated-server host: registries, assets, furnace fuel, the cake on a
 * blaze burner, the mechanical fertilizer, config reloads and the client fluid look. The host is
 * joined once for the class, while each test gets a new MinecraftServer and overworld. Behaviour
 * tests post game-bus events (UseItemOnBlockEvent, FurnaceFuelBurnTimeEvent) and read back the
 * cancellation, its result, the burner's save data, the held stack and advancement progress.
 * Burners and crops use blocks built in this class, so each handler is checked against state the
 * test sets up itself.
 */
package mc.hrajtostudio.createbiomass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import mc.hrajtostudio.createbiomass.registry.ModFluids;
import mc.hrajtostudio.createbiomass.registry.ModItems;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import net.neoforged.neoforge.event.furnace.FurnaceFuelBurnTimeEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod joined on a dedicated server, as the host joins it. */
class CreateBiomassTest {
    /**
     * Shared by every test; the config and client-look tests reach the mod container and mod bus
     * through it.
     */
    private static Host host;
    private MinecraftServer server;
    private ServerLevel level;

    /**
     * Runs once per class, so all tests share one joined mod and its registries.
     */
    @BeforeAll
    static void join() throws Exception {
        host = Host.join(Dist.DEDICATED_SERVER);
    }

    @BeforeEach
    void startServer() {
        // A new server per test gives each test its own overworld, so blocks and players placed in
        // one test are absent from the next.
        server = new MinecraftServer();
        level = server.overworld();
    }

    // ---- registration ----

    @Test
    void registersItemsFluidsAndTheTab() {
        // Collects the mod's registry paths in sorted order, so any extra or missing item, the
        // fluid's bucket included, fails the comparison.
        List<String> items = BuiltInRegistries.ITEM.keySet().stream()
            .filter(id -> id.getNamespace().equals(CreateBiomass.MODID)).map(ResourceLocation::getPath).sorted().toList();
        assertEquals(List.of("bio_charged_cake", "bio_pellet", "biomass_mush", "biomass_powder", "liquid_biomass_bucket", "mechanical_fertilizer"), items);

        // Source and flowing share one fluid type, and the bucket and block hold the source.
        assertTrue(ModFluids.SOURCE_LIQUID_BIOMASS.get().isSame(ModFluids.FLOWING_LIQUID_BIOMASS.get()));
        // The flowing fluid must report the very type object the mod registered; the description
        // and client-look tests read that same type.
        assertSame(ModFluids.LIQUID_BIOMASS_TYPE.get(), ModFluids.FLOWING_LIQUID_BIOMASS.get().getFluidType());
        assertSame(ModFluids.LIQUID_BIOMASS_BUCKET.get(), ModFluids.SOURCE_LIQUID_BIOMASS.get().getBucket());
        // BucketItem.content is the fluid placed on use, and it must be the source form, not the
        // flowing one.
        assertSame(ModFluids.SOURCE_LIQUID_BIOMASS.get(), ((BucketItem) ModFluids.LIQUID_BIOMASS_BUCKET.get()).content);
        assertSame(ModFluids.SOURCE_LIQUID_BIOMASS.get(), ModFluids.LIQUID_BIOMASS_BLOCK.get().fluid);
        // Using the bucket in crafting leaves an empty bucket, and filled buckets stack to one.
        assertSame(Items.BUCKET, ModFluids.LIQUID_BIOMASS_BUCKET.get().getCraftingRemainingItem());
        assertEquals(1, ModFluids.LIQUID_BIOMASS_BUCKET.get().getDefaultMaxStackSize());

        CreativeModeTab tab = CreateBiomass.BIOMASS_TAB.get();
        // Contents are built explicitly with an empty registry access; getDisplayItems stays empty
        // until buildContents runs.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false, RegistryAccess.EMPTY));
        // Order matters: the tab must list the five items in this order, with the bucket last.
        assertEquals(List.of(ModItems.BIOMASS_MUSH.get(), ModItems.BIO_PELLET.get(), ModItems.BIOMASS_POWDER.get(),
                ModItems.BIO_CHARGED_CAKE.get(), ModItems.MECHANICAL_FERTILIZER.get(), ModFluids.LIQUID_BIOMASS_BUCKET.get()),
            tab.getDisplayItems().stream().map(ItemStack::getItem).toList());
        assertSame(ModItems.BIO_PELLET.get(), tab.getIconItem().getItem());
    }

    @Test
    void everyNameTheModGivesHasAnEnglishName() throws Exception {
        // Read from the test classpath; json() fails the test when the file is absent.
        JsonObject lang = json("assets/createbiomass/lang/en_us.json");
        List<String> keys = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (BuiltInRegistries.ITEM.getKey(item).getNamespace().equals(CreateBiomass.MODID)) {
                keys.add(item.getDescriptionId());
            }
        }
        keys.add(ModFluids.LIQUID_BIOMASS_TYPE.get().getDescriptionId());
        // The tab's display-name string is added as a key and must itself appear in the language
        // file.
        keys.add(CreateBiomass.BIOMASS_TAB.get().getDisplayName().getString());
        // Each advancement adds the translate keys of its title and description from its data
        // file.
        for (String advancement : List.of("burn_cake", "deployer_fertilizer")) {
            JsonObject display = json("data/createbiomass/advancement/" + advancement + ".json").getAsJsonObject("display");
            keys.add(display.getAsJsonObject("title").get("translate").getAsString());
            keys.add(display.getAsJsonObject("description").get("translate").getAsString());
        }
        // Twelve keys: six items, the fluid type, the tab, and two for each of the two
        // advancements. A new item or advancement changes this count.
        assertEquals(12, keys.size());
        for (String key : keys) {
            assertTrue(lang.has(key), "no English name for " + key);
        }
    }

    @Test
    void everyBlockHasItsBlockstateAndEveryItemItsModel() throws Exception {
        // For each mod block, every variant's model must exist; json() fails on a missing
        // resource, so no explicit assertion is needed.
        for (ResourceLocation id : BuiltInRegistries.BLOCK.keySet()) {
            if (id.getNamespace().equals(CreateBiomass.MODID)) {
                for (var variant : json("assets/createbiomass/blockstates/" + id.getPath() + ".json").getAsJsonObject("variants").entrySet()) {
                    // ResourceLocation.parse puts a bare path in the minecraft namespace, so a
                    // vanilla model is looked up under vanilla's assets.
                    ResourceLocation model = ResourceLocation.parse(variant.getValue().getAsJsonObject().get("model").getAsString());
                    json("assets/" + model.getNamespace() + "/models/" + model.getPath() + ".json");
                }
            }
        }
        // Each mod item needs an item model named after its registry path.
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            if (id.getNamespace().equals(CreateBiomass.MODID)) {
                json("assets/createbiomass/models/item/" + id.getPath() + ".json");
            }
        }
    }

    // ---- furnace fuel ----

    @Test
    void pelletsAndCakesBurnInFurnaces() {
        // Burn times are in ticks: 2100 for a pellet and 6400 for the cake.
        assertEquals(2100, burnTime(ModItems.BIO_PELLET.get()));
        assertEquals(6400, burnTime(ModItems.BIO_CHARGED_CAKE.get()));

        // Other items keep the burn time the game gave them.
        FurnaceFuelBurnTimeEvent other = NeoForge.EVENT_BUS.post(new FurnaceFuelBurnTimeEvent(new ItemStack(ModItems.BIOMASS_MUSH.get()), 0));
        // Mush starts at 0, keeps 0 and the event stays uncancelled, so later listeners still see
        // it.
        assertEquals(0, other.getBurnTime());
        assertFalse(other.isCanceled());
    }

    private static int burnTime(Item item) {
        FurnaceFuelBurnTimeEvent event = NeoForge.EVENT_BUS.post(new FurnaceFuelBurnTimeEvent(new ItemStack(item), 0));
        // Asserting cancellation here makes every fuel check also require that the handler
        // cancelled the event.
        assertTrue(event.isCanceled());
        return event.getBurnTime();
    }

    // ---- the cake on a blaze burner ----

    private static final Block BURNER_BLOCK = new Block(BlockBehaviour.Properties.of());
    /**
     * Burners are constructed directly in burner(), so this factory does not create them; the type
     * lists the test block so the entity is valid on it.
     */
    private static final BlockEntityType<BlazeBurnerBlockEntity> BURNER_TYPE = new BlockEntityType<>((pos, state) -> null, Set.of(BURNER_BLOCK));

    /**
     * Places the test block and loads fuel level and remaining burn time under the same NBT keys
     * that saved() later reads. The tests treat level 1 as lit and 2 as superheated.
     */
    private static BlazeBurnerBlockEntity burner(Level level, BlockPos pos, int fuelLevel, int burnTime) {
        level.setBlock(pos, BURNER_BLOCK.defaultBlockState(), 3);
        BlazeBurnerBlockEntity burner = new BlazeBurnerBlockEntity(BURNER_TYPE, pos, BURNER_BLOCK.defaultBlockState());
        CompoundTag fuel = new CompoundTag();
        fuel.putInt("fuelLevel", fuelLevel);
        fuel.putInt("burnTimeRemaining", burnTime);
        // Fuel is loaded before the entity is added to the level.
        burner.loadWithComponents(fuel, RegistryAccess.EMPTY);
        level.setBlockEntity(burner);
        return burner;
    }

    /**
     * A real server player centred on the block at, added to the level so a nearest-player search
     * finds it, holding the given stack in the main hand.
     */
    private static ServerPlayer player(ServerLevel level, BlockPos at, ItemStack held) {
        ServerPlayer player = new ServerPlayer(level, "Alex");
        player.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        level.addFreshEntity(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        return player;
    }

    /**
     * Posts a use aimed at the top face of pos in the item-before-block phase; callers read the
     * cancellation and its result from the returned event.
     */
    private static UseItemOnBlockEvent use(Player player, BlockPos pos) {
        UseOnContext context = new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return NeoForge.EVENT_BUS.post(new UseItemOnBlockEvent(context, UseItemOnBlockEvent.UsePhase.ITEM_BEFORE_BLOCK));
    }

    private boolean done(ServerPlayer player, String advancement) {
        // assertNotNull makes a missing advancement file fail with its name instead of reading as
        // not done.
        AdvancementHolder holder = server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath(CreateBiomass.MODID, advancement));
        assertNotNull(holder, advancement);
        return player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    /**
     * Reads the burner back through its full save data, so the assertions see exactly what Create
     * stores.
     */
    private static CompoundTag saved(BlazeBurnerBlockEntity burner) {
        return burner.saveWithFullMetadata(RegistryAccess.EMPTY);
    }

    /**
     * Worked case: a lit burner (level 1, 300 ticks) fed one cake ends at level 2 with 2000 ticks
     * remaining, the stack drops from 2 to 1 and burn_cake is granted.
     */
    @Test
    void cakeSuperheatsABlazeBurnerAndGrantsTheAdvancement() {
        BlockPos pos = new BlockPos(0, 64, 0);
        BlazeBurnerBlockEntity burner = burner(level, pos, 1, 300);
        ServerPlayer player = player(level, pos.above(), new ItemStack(ModItems.BIO_CHARGED_CAKE.get(), 2));

        UseItemOnBlockEvent event = use(player, pos);

        assertTrue(event.isCanceled());
        assertEquals(ItemInteractionResult.SUCCESS, event.getCancellationResult());
        assertEquals(2, saved(burner).getInt("fuelLevel"));
        assertEquals(2000, saved(burner).getInt("burnTimeRemaining"));
        assertEquals(1, player.getMainHandItem().getCount());
        assertTrue(done(player, "burn_cake"));
    }

    /**
     * At level 2 the event stays uncancelled, the 50 remaining ticks are untouched, and the cake
     * is neither used nor credited.
     */
    @Test
    void cakeOnASuperheatedBurnerIsNotUsed() {
        BlockPos pos = new BlockPos(0, 64, 0);
        BlazeBurnerBlockEntity burner = burner(level, pos, 2, 50);
        ServerPlayer player = player(level, pos.above(), new ItemStack(ModItems.BIO_CHARGED_CAKE.get(), 2));

        UseItemOnBlockEvent event = use(player, pos);

        assertFalse(event.isCanceled());
        assertEquals(50, saved(burner).getInt("burnTimeRemaining"));
        assertEquals(2, player.getMainHandItem().getCount());
        assertFalse(done(player, "burn_cake"));
    }

    /**
     * A player with instabuild still raises the burner from level 0 to 2 but keeps both cakes.
     */
    @Test
    void creativePlayersKeepTheirCake() {
        BlockPos pos = new BlockPos(0, 64, 0);
        BlazeBurnerBlockEntity burner = burner(level, pos, 0, 0);
        ServerPlayer player = player(level, pos.above(), new ItemStack(ModItems.BIO_CHARGED_CAKE.get(), 2));
        player.getAbilities().instabuild = true;

        use(player, pos);

        assertEquals(2, saved(burner).getInt("fuelLevel"));
        assertEquals(2, player.getMainHandItem().getCount());
    }

    /**
     * On a client-side level the event is cancelled with SUCCESS, but fuel level and stack stay
     * unchanged.
     */
    @Test
    void onTheClientTheCakeOnlyCountsAsHandled() {
        Level clientLevel = new Level(Level.OVERWORLD, true) {
        };
        BlockPos pos = new BlockPos(0, 64, 0);
        BlazeBurnerBlockEntity burner = burner(clientLevel, pos, 1, 300);
        Player player = new Player(clientLevel, "Alex");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BIO_CHARGED_CAKE.get(), 2));

        UseItemOnBlockEvent event = use(player, pos);

        assertTrue(event.isCanceled());
        assertEquals(ItemInteractionResult.SUCCESS, event.getCancellationResult());
        assertEquals(1, saved(burner).getInt("fuelLevel"));
        assertEquals(2, player.getMainHandItem().getCount());
    }

    @Test
    void usesWithoutAPlayerAreLeftAlone() {
        BlockPos pos = new BlockPos(0, 64, 0);
        BlazeBurnerBlockEntity burner = burner(level, pos, 1, 300);
        ItemStack cake = new ItemStack(ModItems.BIO_CHARGED_CAKE.get(), 2);
        // The empty anonymous subclass reaches UseOnContext's protected constructor, which takes
        // the level and stack directly and allows a null player.
        UseOnContext noPlayer = new UseOnContext(level, null, InteractionHand.MAIN_HAND, cake, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)) {
        };

        UseItemOnBlockEvent event = NeoForge.EVENT_BUS.post(new UseItemOnBlockEvent(noPlayer, UseItemOnBlockEvent.UsePhase.ITEM_BEFORE_BLOCK));

        // With no player the handler does nothing: uncancelled, fuel still 1, both cakes kept.
        assertFalse(event.isCanceled());
        assertEquals(1, saved(burner).getInt("fuelLevel"));
        assertEquals(2, cake.getCount());
    }

    // ---- the mechanical fertilizer ----

    /** A crop that grows one stage (of 0..3) per bone meal. */
    static final class Crop extends Block implements BonemealableBlock {
        /**
         * Ages 0..3. isValidBonemealTarget refuses age 3, so a grown crop counts as nothing to
         * grow, and isBonemealSuccess always agrees, so each application adds exactly one stage.
         */
        static final IntegerProperty AGE = IntegerProperty.create("age", 0, 3);

        Crop() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(AGE);
        }

        @Override
        public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
            return state.getValue(AGE) < 3;
        }

        @Override
        public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
            return true;
        }

        @Override
        public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
            // Flag 2 sends the change to clients without neighbour updates.
            level.setBlock(pos, state.setValue(AGE, state.getValue(AGE) + 1), 2);
        }
    }

    private static final Crop CROP = new Crop();

    private void plant(BlockPos pos, int age) {
        level.setBlock(pos, CROP.defaultBlockState().setValue(Crop.AGE, age), 3);
    }

    private int age(BlockPos pos) {
        return level.getBlockState(pos).getValue(Crop.AGE);
    }

    /**
     * Worked case: a 5x5 field of age-0 crops with (1,1) already at 3. One fertilizer used on the
     * centre grows the 3x3 around it, so eight cells reach age 1 and (1,1) stays 3. The outer ring
     * stays 0, one item is used, and the real player five blocks east gets the deployer
     * advancement.
     */
    @Test
    void deployerFertilizerGrowsTheAreaAndCreditsTheNearestPlayer() {
        BlockPos centre = new BlockPos(10, 64, 10);
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                plant(centre.offset(x, 0, z), 0);
            }
        }
        plant(centre.offset(1, 0, 1), 3);
        ServerPlayer watcher = player(level, centre.offset(5, 0, 0), ItemStack.EMPTY);
        // Because the user is a FakePlayer, the credit goes to the nearest real player; the next
        // test shows a real user earns none.
        FakePlayer deployer = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[Deployer]"));
        deployer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MECHANICAL_FERTILIZER.get(), 3));

        UseItemOnBlockEvent event = use(deployer, centre);

        assertTrue(event.isCanceled());
        assertEquals(ItemInteractionResult.SUCCESS, event.getCancellationResult());
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                boolean inArea = Math.abs(x) <= 1 && Math.abs(z) <= 1;
                // Expected age per cell: 3 at (1,1), 1 elsewhere in the 3x3, 0 in the outer ring.
                int expected = x == 1 && z == 1 ? 3 : inArea ? 1 : 0;
                assertEquals(expected, age(centre.offset(x, 0, z)), "crop at " + x + "," + z);
            }
        }
        assertEquals(2, deployer.getMainHandItem().getCount());
        assertTrue(done(watcher, "deployer_fertilizer"));
    }

    /**
     * A real player's use still grows the crop and uses one item, but earns no deployer
     * advancement.
     */
    @Test
    void fertilizerUsedByAPlayerEarnsNoDeployerAdvancement() {
        BlockPos pos = new BlockPos(10, 64, 10);
        plant(pos, 0);
        ServerPlayer player = player(level, pos.above(), new ItemStack(ModItems.MECHANICAL_FERTILIZER.get(), 3));

        assertTrue(use(player, pos).isCanceled());

        assertEquals(1, age(pos));
        assertEquals(2, player.getMainHandItem().getCount());
        assertFalse(done(player, "deployer_fertilizer"));
    }

    /**
     * A crop already at 3 leaves nothing to grow: the event is not cancelled and all three items
     * remain.
     */
    @Test
    void fertilizerWithNothingToGrowIsNotUsed() {
        BlockPos pos = new BlockPos(10, 64, 10);
        plant(pos, 3);
        ServerPlayer player = player(level, pos.above(), new ItemStack(ModItems.MECHANICAL_FERTILIZER.get(), 3));

        assertFalse(use(player, pos).isCanceled());

        assertEquals(3, player.getMainHandItem().getCount());
    }

    /**
     * As with the cake, the client only reports SUCCESS: the crop stays at 0 and no item is used.
     */
    @Test
    void onTheClientTheFertilizerOnlyCountsAsHandled() {
        Level clientLevel = new Level(Level.OVERWORLD, true) {
        };
        BlockPos pos = new BlockPos(10, 64, 10);
        clientLevel.setBlock(pos, CROP.defaultBlockState(), 3);
        Player player = new Player(clientLevel, "Alex");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MECHANICAL_FERTILIZER.get(), 3));

        UseItemOnBlockEvent event = use(player, pos);

        assertTrue(event.isCanceled());
        assertEquals(ItemInteractionResult.SUCCESS, event.getCancellationResult());
        assertEquals(0, clientLevel.getBlockState(pos).getValue(Crop.AGE));
        assertEquals(3, player.getMainHandItem().getCount());
    }

    // ---- config and client look ----

    @Test
    void efficiencyIsReadOnEveryLoadAndReload() {
        // The efficiency reads 1.0 right after the join.
        assertEquals(1.0d, Config.biomassEfficiency);

        // Takes the mod's first config, sets the spec value and posts Reloading, which must make
        // Config pick up 2.5.
        ModConfigSpec spec = (ModConfigSpec) host.container.getConfigs().get(0).getSpec();
        ModConfigSpec.DoubleValue efficiency = spec.getValues().get("biomassEfficiency");
        efficiency.set(2.5d);
        host.modBus.post(new ModConfigEvent.Reloading(host.container.getConfigs().get(0)));
        assertEquals(2.5d, Config.biomassEfficiency);

        // Restores 1.0 and reloads, because Config is static and shared with every other test in
        // this JVM.
        efficiency.set(1.0d);
        host.modBus.post(new ModConfigEvent.Reloading(host.container.getConfigs().get(0)));
    }

    @Test
    void liquidBiomassIsDrawnAsGreenWater() {
        // Posted straight to the mod bus; the extensions registered for the fluid type are then
        // read back from the event.
        RegisterClientExtensionsEvent event = host.modBus.post(new RegisterClientExtensionsEvent());

        IClientFluidTypeExtensions look = event.getFluidType(ModFluids.LIQUID_BIOMASS_TYPE.get());
        // The tint and both textures must match exactly; the fluid reuses the vanilla water
        // textures.
        assertEquals(0xFF139F3E, look.getTintColor());
        assertEquals(ResourceLocation.parse("block/water_still"), look.getStillTexture());
        assertEquals(ResourceLocation.parse("block/water_flow"), look.getFlowingTexture());
    }

    /**
     * Opens a classpath resource, fails with its path when it is missing, and parses it as a JSON
     * object. The stream is closed either way.
     */
    private static JsonObject json(String path) throws Exception {
        try (var in = CreateBiomassTest.class.getClassLoader().getResourceAsStream(path)) {
            assertNotNull(in, path);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
