/*
 * A flat plate block that sticks to a floor, ceiling or wall, with a lit flag kept alongside.
 * Placement picks FACE from the clicked side of the block. FACING comes from the player's look on
 * floors and ceilings, or from the clicked side on walls. getShape then uses FACE, and for walls
 * FACING, to choose one of six fixed boxes.
 */
package calvobex;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Functional Fob: a thin plate stuck on a floor, ceiling or wall. A carriage that carries one
 * is made buildable; it is lit while its train is a sub-level.
 */
public class StickerBlock extends HorizontalDirectionalBlock {

    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /**
     * simpleCodec builds the codec from the one-argument constructor; codec() hands back this
     * single instance.
     */
    public static final MapCodec<StickerBlock> CODEC = simpleCodec(StickerBlock::new);

    /**
     * Boxes are in sixteenths of a block: each plate is 10 by 10 and 1 thick, pressed against the
     * side it hangs on. The NORTH plate spans z 15 to 16 because it is stuck to the block lying
     * south of it.
     */
    private static final VoxelShape FLOOR = Block.box(3, 0, 3, 13, 1, 13);
    private static final VoxelShape CEILING = Block.box(3, 15, 3, 13, 16, 13);
    private static final VoxelShape NORTH = Block.box(3, 3, 15, 13, 13, 16);
    private static final VoxelShape SOUTH = Block.box(3, 3, 0, 13, 13, 1);
    private static final VoxelShape WEST = Block.box(15, 3, 3, 16, 13, 13);
    private static final VoxelShape EAST = Block.box(0, 3, 3, 1, 13, 13);

    public StickerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // All three properties need a default, since createBlockStateDefinition registers each of
        // them.
        registerDefaultState(getStateDefinition().any()
                .setValue(FACE, AttachFace.WALL).setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // setValue on a property left out of this list throws, so FACE, FACING and LIT must all be
        // added here.
        builder.add(FACE, FACING, LIT);
    }

    /** Stuck to the face that was clicked; on a floor or ceiling it faces the way the player looks. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction clicked = context.getClickedFace();
        BlockState state = defaultBlockState();
        if (clicked == Direction.UP) {
            return state.setValue(FACE, AttachFace.FLOOR).setValue(FACING, context.getHorizontalDirection());
        }
        if (clicked == Direction.DOWN) {
            return state.setValue(FACE, AttachFace.CEILING).setValue(FACING, context.getHorizontalDirection());
        }
        // Only horizontal faces reach this line, because UP and DOWN returned above; FACING
        // accepts horizontal directions alone.
        return state.setValue(FACE, AttachFace.WALL).setValue(FACING, clicked);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACE)) {
            case FLOOR -> FLOOR;
            case CEILING -> CEILING;
            case WALL -> switch (state.getValue(FACING)) {
                case SOUTH -> SOUTH;
                case WEST -> WEST;
                case EAST -> EAST;
                // FACING can only hold the four horizontal directions, so this default is reached
                // by NORTH alone.
                default -> NORTH;
            };
        };
    }
}
