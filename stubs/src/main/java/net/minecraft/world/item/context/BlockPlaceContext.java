// Stand-in for Minecraft: a use of an item that places a block, written from this project's calls; not the real API.
package net.minecraft.world.item.context;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    /** Whether the block goes into the clicked cell itself (it replaces the clicked block). */
    protected boolean replaceClicked;

    /** Where the block goes: the clicked cell when it is replaced, else the cell beside the clicked face. */
    @Override
    public net.minecraft.core.BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : super.getClickedPos().relative(getClickedFace());
    }
}
