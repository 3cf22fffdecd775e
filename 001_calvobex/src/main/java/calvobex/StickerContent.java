/*
 * Registers the content under the create_train_functionality namespace: a lit-capable block with
 * its item, a Boolean attachment type that defaults to true and is saved with Codec.BOOL, and a
 * global loot modifier codec. marksTrain decides whether a block saved in a structure template
 * marks its train. It does so in one of two ways: the block itself is placed there, or the block's
 * saved data carries the attachment under the key that hiddenKey returns. The holders only fill in
 * once these registers are registered, so the get() calls inside them run later.
 */
package calvobex;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class StickerContent {

    private StickerContent() {}

    // --- register holders ---
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("create_train_functionality");
    /**
     * Items register separately from blocks; STICKER_ITEM's factory calls STICKER.get(), which
     * works because blocks are registered before items.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("create_train_functionality");
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "create_train_functionality");
    /**
     * Exposes HiddenStickerLootModifier.CODEC under the id hidden_sticker so loot modifier JSON
     * can name it.
     */
    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS,
                    "create_train_functionality");

    // --- id ---
    public static final String ID = "functional_fob";
    public static final String OLD_ID = "interactive_sticker";

    // --- block ---
    public static final DeferredBlock<StickerBlock> STICKER = BLOCKS.registerBlock(ID,
            StickerBlock::new,
            BlockBehaviour.Properties.of()
                    .noCollission().noOcclusion().instabreak()
                    .lightLevel(state -> Boolean.TRUE.equals(state.getValue(StickerBlock.LIT)) ? 7 : 0));

    // --- item ---
    public static final DeferredItem<StickerItem> STICKER_ITEM = ITEMS.registerItem(ID,
            props -> new StickerItem(STICKER.get(), props));

    // --- hidden-content attachment ---
    public static final Supplier<AttachmentType<Boolean>> HIDDEN_STICKER = ATTACHMENTS.register(
            "hidden_sticker", () -> AttachmentType.<Boolean>builder(() -> true)
                    .serialize(Codec.BOOL).build());

    // --- loot modifier ---
    public static final Supplier<MapCodec<HiddenStickerLootModifier>> HIDDEN_STICKER_LOOT =
            LOOT_MODIFIERS.register("hidden_sticker", () -> HiddenStickerLootModifier.CODEC);

    /**
     * True if this block info should mark its train: it is the sticker block itself, or its saved
     * data carries the hidden-sticker attachment.
     */
    public static boolean marksTrain(StructureTemplate.StructureBlockInfo info) {
        if (info.state().is(STICKER.get())) return true;
        CompoundTag nbt = info.nbt();
        // A block with no saved data gives null and so false. A missing attachment compound reads
        // as empty, so contains also gives false. For example, a copycat saved with
        // {"neoforge:attachments":{"create_train_functionality:hidden_sticker":1b}} marks its
        // train.
        return nbt != null && nbt.getCompound("neoforge:attachments").contains(hiddenKey());
    }

    /** The attachment's key inside a block's saved attachment data. */
    public static String hiddenKey() {
        // This must stay equal to the namespace plus "hidden_sticker" used for HIDDEN_STICKER,
        // since saved attachments are keyed by their registry id.
        return "create_train_functionality:hidden_sticker";
    }
}
