/*
 * Defines a plain block, with no block entity, whose horizontal facing selects its outline. An
 * outline for every possible state is built once into an immutable map when the instance is
 * constructed, and getShape only looks the state up. Placement sets FACING back toward the player,
 * and rotate and mirror turn it, which switches the outline returned.
 */
package net.talrevik.extraindeco.block;

import com.google.common.collect.ImmutableMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ScharfenbergcouplerBlock extends Block {

	/**
	 * Only FACING is registered, so the map holds exactly four states.
	 */
	public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
	/**
	 * Initialised right after Block's constructor has built stateDefinition and before
	 * registerDefaultState runs; getShapeForEachState covers every state in that definition.
	 */
	private final ImmutableMap<BlockState, VoxelShape> shapes = makeShapes();

	public ScharfenbergcouplerBlock() {
		// Netherite sound, hardness 1, resistance 10, no occlusion and never a redstone conductor.
		super(BlockBehaviour.Properties.of().sound(SoundType.NETHERITE_BLOCK).strength(1, 10).noOcclusion().isRedstoneConductor((bs, br, bp) -> false));
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	private ImmutableMap<BlockState, VoxelShape> makeShapes() {
		return getShapeForEachState(state -> {
			VoxelShape shape;
			switch (state.getValue(FACING)) {
				// Boxes in sixteenths; the ones reaching z -2 and x 17 make the outline stick out
				// past the cell.
				case NORTH -> shape = Shapes.or(box(2, 5, 0, 14, 11, 4), box(6, 6, 4, 10, 10, 11), box(5, 5, 11, 11, 11, 14), box(3, 5, 14, 13, 11, 16),
						box(9, 6, -2, 13, 10, 0), box(14, 5, 0, 17, 6, 1));
				case EAST -> shape = Shapes.or(box(12, 5, 2, 16, 11, 14), box(5, 6, 6, 12, 10, 10), box(2, 5, 5, 5, 11, 11), box(0, 5, 3, 2, 11, 13),
						box(16, 6, 9, 18, 10, 13), box(15, 5, 14, 16, 6, 17));
				case WEST -> shape = Shapes.or(box(0, 5, 2, 4, 11, 14), box(4, 6, 6, 11, 10, 10), box(11, 5, 5, 14, 11, 11), box(14, 5, 3, 16, 11, 13),
						box(-2, 6, 3, 0, 10, 7), box(0, 5, -1, 1, 6, 2));
				// SOUTH, the only facing left, lands in the default branch.
				default -> shape = Shapes.or(box(2, 5, 12, 14, 11, 16), box(6, 6, 5, 10, 10, 12), box(5, 5, 2, 11, 11, 5), box(3, 5, 0, 13, 11, 2),
						box(3, 6, 16, 7, 10, 18), box(-1, 5, 15, 2, 6, 16));
			}
			return shape;
		});
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		// Direct lookup of the precomputed shape, so no boxes are built per call.
		return shapes.get(state);
	}

	@Override
	public VoxelShape getVisualShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		return Shapes.empty();
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(FACING);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		BlockState state = super.getStateForPlacement(context);
		if (state == null) {
			// A null from the parent means placement is refused, and it is passed on instead of
			// calling setValue on null.
			return null;
		}
		// A player looking east gets FACING WEST.
		return state.setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Override
	public BlockState rotate(BlockState state, Rotation rot) {
		return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
	}

	@Override
	public BlockState mirror(BlockState state, Mirror mirrorIn) {
		// A facing on the mirrored axis turns 180 degrees through rotate above; others stay.
		return state.rotate(mirrorIn.getRotation(state.getValue(FACING)));
	}

}
