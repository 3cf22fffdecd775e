/*
 * Starts one dedicated-server host for every test, after registering a Create movement check that
 * refuses everything, and then checks what the mod registers and ships: the settings report, the
 * fob block and item under both ids and in one creative tab, a fob hidden in a copycat and the
 * loot modifier that gives it back, the link payload's codec and handler, the tag-driven movement
 * checks, and that every class in the mixin configs and mixin package carries @Mixin. The tests
 * share the host and its level, so what one test places stays there for the next.
 */
package calvobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.contraption.BlockMovementChecks;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the mod registers and ships: settings, the fob, its hidden form and loot, the payload, the movement checks, the mixins. */
class ContentTest {
    /**
     * Shared by every test and built once in join.
     */
    static Host host;

    /**
     * The refusing check is added before the host starts, so an untagged block such as the shaft
     * stays refused while the tagged depot is allowed.
     */
    @BeforeAll
    static void join() {
        // Create's own refusal, standing in for the checks that keep odd blocks off contraptions.
        BlockMovementChecks.registerMovementAllowedCheck((state, level, pos) -> BlockMovementChecks.CheckResult.FAIL);
        host = Host.join(Dist.DEDICATED_SERVER).startServer();
    }

    @Test
    void theSettingsReportNamesWhatDiffersFromTheDefault() {
        // With every setting at its default the report is empty.
        assertTrue(TrainFunctionality.changedSettings().isEmpty());
        TrainConfig.HANDLING.set(TrainConfig.Handling.ALWAYS);
        // The finally puts the default back, so a failing assertion does not leave ALWAYS set for
        // later tests on the shared host.
        try {
            assertEquals(java.util.List.of("trainHandling=ALWAYS (default WITH_STICKER)"), TrainFunctionality.changedSettings());
        } finally {
            TrainConfig.HANDLING.set(TrainConfig.Handling.WITH_STICKER);
        }
    }

    @Test
    void theFobIsRegisteredUnderItsNameAndItsOldNameAndSitsInTheFunctionalTab() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(TrainFunctionality.ID, StickerContent.ID);
        ResourceLocation old = ResourceLocation.fromNamespaceAndPath(TrainFunctionality.ID, StickerContent.OLD_ID);
        // assertSame shows the old id resolves to the same block object, not to a second block,
        // and the old item id likewise.
        assertSame(StickerContent.STICKER.get(), BuiltInRegistries.BLOCK.get(id));
        assertSame(StickerContent.STICKER.get(), BuiltInRegistries.BLOCK.get(old));
        assertSame(StickerContent.STICKER_ITEM.get(), BuiltInRegistries.ITEM.get(old));
        // A lit fob gives light level 7.
        assertEquals(7, StickerContent.STICKER.get().defaultBlockState().setValue(StickerBlock.LIT, true).getLightEmission());

        // The creative tab event is posted once per tab: the functional tab gets exactly one
        // entry, the fob item, and the building tab gets none.
        BuildCreativeModeTabContentsEvent tab = host.modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS));
        assertEquals(1, tab.getEntries().size());
        assertSame(StickerContent.STICKER_ITEM.get(), tab.getEntries().get(0).getItem());
        assertTrue(host.modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.BUILDING_BLOCKS)).getEntries().isEmpty());
    }

    @Test
    void aFobHiddenInACopycatMarksItsTrainAndDropsWhenTheCopycatBreaks() {
        BlockPos at = new BlockPos(5, 70, 5);
        host.level.setBlock(at, AllBlocks.COPYCAT_PANEL.get().defaultBlockState(), 3);
        ServerPlayer player = host.player(at.above());
        // Two fobs in hand, so the count after use shows that exactly one was taken.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(StickerContent.STICKER_ITEM.get(), 2));
        UseOnContext use = new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        // onItemUseFirst is called directly; a consuming result and a count dropping from 2 to 1
        // show the fob went into the copycat.
        assertTrue(StickerContent.STICKER_ITEM.get().onItemUseFirst(held, use).consumesAction());
        assertEquals(1, held.getCount());
        // A second use on the same block fails and leaves the count at 1.
        assertEquals(InteractionResult.FAIL, StickerContent.STICKER_ITEM.get().onItemUseFirst(held, use), "one fob per block");

        // The hidden fob travels in the block's saved data, which is what a carriage carries.
        BlockEntity be = host.level.getBlockEntity(at);
        // saveWithFullMetadata gives the tag a carriage carries; marksTrain finds the fob in it.
        CompoundTag carried = be.saveWithFullMetadata(host.level.registryAccess());
        assertTrue(StickerContent.marksTrain(new StructureTemplate.StructureBlockInfo(BlockPos.ZERO, be.getBlockState(), carried)));
        // The same block state with an empty tag does not mark, so the mark comes from the saved
        // data and not from the state.
        assertFalse(StickerContent.marksTrain(new StructureTemplate.StructureBlockInfo(BlockPos.ZERO, be.getBlockState(), new CompoundTag())));

        // The loot modifier gives the fob back when the copycat is broken, and is registered and listed for NeoForge.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(TrainFunctionality.ID, "hidden_sticker");
        assertSame(HiddenStickerLootModifier.CODEC, NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.get(id));
        // Built with no conditions, so apply depends only on what the loot context holds.
        HiddenStickerLootModifier modifier = new HiddenStickerLootModifier(new LootItemCondition[0]);
        // With the copycat's block entity in the context the modifier adds exactly one fob; with
        // an empty context it adds nothing.
        ObjectArrayList<ItemStack> loot = modifier.apply(new ObjectArrayList<>(),
                new LootContext().with(LootContextParams.BLOCK_ENTITY, be));
        assertEquals(1, loot.size());
        assertSame(StickerContent.STICKER_ITEM.get(), loot.get(0).getItem());
        assertTrue(modifier.apply(new ObjectArrayList<>(), new LootContext()).isEmpty());
        // The modifier's id must appear in NeoForge's global list, and its own JSON must name the
        // same id as its type.
        JsonArray listed = json("data/neoforge/loot_modifiers/global_loot_modifiers.json").getAsJsonArray("entries");
        assertTrue(listed.toString().contains(id.toString()));
        assertEquals(id.toString(), json("data/create_train_functionality/loot_modifiers/hidden_sticker.json").get("type").getAsString());
    }

    @Test
    void theLinkPayloadCrossesTheWireAndFillsTheClientsLinks() {
        // A plot-sized x and a negative z both have to survive encoding and decoding unchanged.
        LinkPayload sent = new LinkPayload(42, true, new BlockPos(10_000_000, 64, -3));
        ByteBuf buf = Unpooled.buffer();
        LinkPayload.CODEC.encode(buf, sent);
        LinkPayload got = LinkPayload.CODEC.decode(buf);
        assertEquals(sent, got);

        // The registration is picked out by payload type; its handler is then called with a null
        // context.
        @SuppressWarnings("unchecked")
        PayloadRegistrar.Registration<LinkPayload> registration = (PayloadRegistrar.Registration<LinkPayload>) host.payloads
                .getRegistrations().stream().filter(r -> r.type().equals(LinkPayload.TYPE)).findFirst().orElseThrow();
        registration.handler().handle(got, null);
        // A link with true sets the id as linked and stores the plot origin the payload carried.
        assertTrue(ClientLinks.isLinked(42));
        assertEquals(sent.plotOrigin(), ClientLinks.plotOriginOf(42));
        // The same id with false removes the link.
        registration.handler().handle(new LinkPayload(42, false, sent.plotOrigin()), null);
        assertFalse(ClientLinks.isLinked(42));
    }

    @Test
    void taggedBlocksAreMovedCarriedAndBrittleAndPlantsAreBrittle() {
        // The test's tags name a depot (movable) and a basin (carried).
        assertTrue(BlockMovementChecks.isMovementAllowed(AllBlocks.DEPOT.getDefaultState(), host.level, BlockPos.ZERO));
        // The shaft has no tag, so the refusal registered in join decides for it.
        assertFalse(BlockMovementChecks.isMovementAllowed(AllBlocks.SHAFT.getDefaultState(), host.level, BlockPos.ZERO));
        // The basin is carried: its movement is necessary and it is brittle, while the depot is
        // only movable and not brittle.
        assertTrue(BlockMovementChecks.isMovementNecessary(AllBlocks.BASIN.getDefaultState(), host.level, BlockPos.ZERO));
        assertTrue(BlockMovementChecks.isBrittle(AllBlocks.BASIN.getDefaultState()));
        assertFalse(BlockMovementChecks.isBrittle(AllBlocks.DEPOT.getDefaultState()));
        // A bush with no tags counts as brittle.
        assertTrue(BlockMovementChecks.isBrittle(new BushBlock(BlockBehaviour.Properties.of()).defaultBlockState()));
    }

    @Test
    void everyMixinTheConfigsListIsAMixinTheAuditKnows() throws Exception {
        // Every declared mixin class must sit in one of SilentMixins' two lists, loud or silent.
        java.util.List<String> declared = SilentMixins.declaredMixinClasses();
        assertFalse(declared.isEmpty());
        for (String name : declared) {
            assertTrue(SilentMixins.classified(name), name + " is in neither the loud nor the silent list");
        }
        // Each shipped config's mixins and client lists are resolved against its package to a
        // class resource, which must exist and carry the @Mixin descriptor.
        for (String config : new String[]{"create_train_functionality.mixins.json", "create_train_functionality.simulated.mixins.json",
                "create_train_functionality.railways.mixins.json", "create_train_functionality.drawoffset.mixins.json"}) {
            JsonObject json = json(config);
            String pkg = json.get("package").getAsString();
            for (String list : new String[]{"mixins", "client"}) {
                // A config without one of the lists is skipped for that list.
                if (!json.has(list)) continue;
                for (var entry : json.getAsJsonArray(list)) {
                    // For example, package p.mixin with entry client.X becomes
                    // p/mixin/client/X.class.
                    String file = (pkg + "." + entry.getAsString()).replace('.', '/') + ".class";
                    try (InputStream in = getClass().getClassLoader().getResourceAsStream(file)) {
                        assertNotNull(in, file);
                        // ISO-8859-1 maps each byte to one char, so the class file's constant pool
                        // can be searched as text for the annotation descriptor.
                        assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)
                                .contains("Lorg/spongepowered/asm/mixin/Mixin;"), file + " carries no @Mixin");
                    }
                }
            }
        }
        // The railways config must name RailwaysMixinPlugin as its plugin.
        assertTrue(json("create_train_functionality.railways.mixins.json").get("plugin").getAsString()
                .endsWith("RailwaysMixinPlugin"));
        // Mixin loads nothing but mixins and a config's plugin from a mixin package, so a helper
        // class standing there fails the first time a mixin uses it.
        try (var files = java.nio.file.Files.walk(java.nio.file.Path.of(getClass().getClassLoader().getResource("calvobex/mixin").toURI()))) {
            // Every class file under calvobex/mixin, nested packages included, must carry @Mixin,
            // with the plugin as the only exception.
            for (java.nio.file.Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                assertTrue(file.endsWith("RailwaysMixinPlugin.class") || new String(java.nio.file.Files.readAllBytes(file),
                        StandardCharsets.ISO_8859_1).contains("Lorg/spongepowered/asm/mixin/Mixin;"), file + " is no mixin");
            }
        }
    }

    /**
     * Reads a classpath resource as a JSON object; a missing resource fails the assertion, and an
     * IOException is rethrown as AssertionError so callers need no throws clause.
     */
    private static JsonObject json(String resource) {
        try (InputStream in = ContentTest.class.getClassLoader().getResourceAsStream(resource)) {
            assertNotNull(in, resource);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
