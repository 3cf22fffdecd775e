/*
 * Appends one sticker item to a broken block's drops when the loot context's block entity carries
 * the hidden sticker data; otherwise the drops pass through unchanged. Only the base modifier's
 * conditions are configurable.
 */
package calvobex;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Adds a sticker to a block's drops when the broken block entity carried a hidden sticker.
 */
public class HiddenStickerLootModifier extends LootModifier {

    /**
     * No fields beyond the shared conditions from codecStart, so a data entry only decides when
     * this applies.
     */
    public static final MapCodec<HiddenStickerLootModifier> CODEC = RecordCodecBuilder.mapCodec(instance ->
            codecStart(instance).apply(instance, HiddenStickerLootModifier::new));

    public HiddenStickerLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        BlockEntity be = context.getParamOrNull(LootContextParams.BLOCK_ENTITY);
        // A missing block entity means no sticker; only the data's presence is tested, so each
        // call adds at most one.
        if (be != null && be.hasData(StickerContent.HIDDEN_STICKER)) {
            generatedLoot.add(new ItemStack((ItemLike) StickerContent.STICKER_ITEM.get()));
        }
        // The same list is mutated and returned, keeping every drop already generated.
        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
