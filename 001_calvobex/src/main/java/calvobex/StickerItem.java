/*
 * Used on a Create copycat block, the item does not place its own block. Instead it sets the
 * hidden-sticker attachment on the copycat's block entity, which StickerContent.marksTrain later
 * finds in saved data. Clicks on anything else pass through to ordinary block placement.
 */
package calvobex;

import com.simibubi.create.content.decoration.copycat.CopycatBlock;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Right-click it onto a copycat block to hide a sticker inside it. */
public class StickerItem extends BlockItem {

    public StickerItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.getLevel();
        // PASS lets BlockItem place the sticker block normally.
        if (!(level.getBlockState(context.getClickedPos()).getBlock() instanceof CopycatBlock)) {
            return InteractionResult.PASS;
        }
        BlockEntity be = level.getBlockEntity(context.getClickedPos());
        // FAIL if there is nothing to attach to, or if a sticker is already hidden here. A copycat
        // holds at most one, and no item is spent.
        if (be == null || be.hasData(StickerContent.HIDDEN_STICKER)) {
            return InteractionResult.FAIL;
        }
        // Only the server changes state; the client just reports success so the hand swings.
        if (!level.isClientSide) {
            be.setData(StickerContent.HIDDEN_STICKER, true);
            // setChanged marks the block entity dirty so the new attachment gets saved.
            be.setChanged();
            level.playSound(null, context.getClickedPos(), SoundEvents.SLIME_BLOCK_PLACE,
                    SoundSource.BLOCKS, 1f, 1.2f);
            // A use with no player still costs an item; only creative players keep it.
            if (context.getPlayer() == null || !context.getPlayer().isCreative()) stack.shrink(1);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.create_train_functionality.functional_fob.tooltip1")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.create_train_functionality.functional_fob.tooltip2")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

}
