/*
 * Defines a Create copycat block that takes one of four horizontal facings and shows copied
 * material on only one face. Placement sets FACING from the placer's view, rotate and mirror turn
 * it, and getShape maps it to one of four fixed outlines. The same facing drives getAppearance and
 * canConnectTexturesToward, which both work from the plate side opposite FACING. The material
 * lives in a CopycatBlockEntity made from the registered block entity type, and the block neither
 * dims light nor conducts redstone.
 */
package net.talrevik.extraindeco.block;

import com.simibubi.create.content.decoration.copycat.CopycatBlock;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;

import net.talrevik.extraindeco.init.ExtraindecoModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class CopycatscharfenbergcouplerBlock extends CopycatBlock {
	/**
	 * Reuses the vanilla horizontal facing property, so only NORTH, EAST, SOUTH and WEST can be
	 * stored; the plate side is always the opposite of this value.
	 */
	public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
	/**
	 * Outline for FACING NORTH in sixteenths of a block; boxes reaching z -2 and x 17 make the
	 * outline stick out past the block's own cell.
	 */
	private static final VoxelShape SHAPE_NORTH = Shapes.or(Block.box(6, 6, 3, 10, 10, 11), Block.box(2, 5, 2, 7, 11, 4), Block.box(7, 5, 0, 14, 11, 4),
			Block.box(2, 10, 0, 7, 11, 2), Block.box(2, 5, 0, 7, 6, 2), Block.box(2, 6, 0, 4, 7, 2), Block.box(2, 7, 0, 3, 9, 2), Block.box(2, 9, 0, 4, 10, 2),
			Block.box(6, 9, 0, 7, 10, 2), Block.box(10, 6, -1, 12, 10, 0), Block.box(9, 7, -1, 13, 9, 0), Block.box(11, 7, -2, 12, 9, -1), Block.box(14, 5, 0, 17, 6, 1),
			Block.box(6, 6, 0, 7, 7, 2), Block.box(5, 5, 10, 11, 11, 12), Block.box(3, 5, 12, 13, 11, 13), Block.box(0, 8, 13, 16, 16, 15),
			Block.box(0, 8, 15, 16, 16, 16), Block.box(0, 4, 13, 16, 8, 15), Block.box(0, 4, 15, 16, 8, 16));
	/**
	 * The east, south and west outlines use the north boxes turned about the vertical axis, e.g.
	 * north (6,6,3)-(10,10,11) becomes (5,6,6)-(13,10,10) here, so an edit to one outline has to
	 * be repeated in all four.
	 */
	private static final VoxelShape SHAPE_EAST = Shapes.or(Block.box(5, 6, 6, 13, 10, 10), Block.box(12, 5, 2, 14, 11, 7), Block.box(12, 5, 7, 16, 11, 14),
			Block.box(14, 10, 2, 16, 11, 7), Block.box(14, 5, 2, 16, 6, 7), Block.box(14, 6, 2, 16, 7, 4), Block.box(14, 7, 3, 16, 9, 4), Block.box(14, 9, 2, 16, 10, 4),
			Block.box(14, 9, 6, 16, 10, 7), Block.box(16, 6, 10, 17, 10, 12), Block.box(16, 7, 9, 17, 9, 13), Block.box(17, 7, 11, 18, 9, 12), Block.box(15, 5, 14, 16, 6, 17),
			Block.box(14, 6, 6, 16, 7, 7), Block.box(4, 5, 5, 6, 11, 11), Block.box(3, 5, 3, 4, 11, 13), Block.box(1, 8, 0, 3, 16, 16), Block.box(0, 8, 0, 1, 16, 16),
			Block.box(1, 4, 0, 3, 8, 16), Block.box(0, 4, 0, 1, 8, 16));
	private static final VoxelShape SHAPE_SOUTH = Shapes.or(Block.box(6, 6, 5, 10, 10, 13), Block.box(9, 5, 12, 14, 11, 14), Block.box(2, 5, 12, 9, 11, 16),
			Block.box(9, 10, 14, 14, 11, 16), Block.box(9, 5, 14, 14, 6, 16), Block.box(12, 6, 14, 14, 7, 16), Block.box(13, 7, 14, 14, 9, 17),
			Block.box(12, 9, 14, 14, 10, 16), Block.box(9, 9, 14, 10, 10, 16), Block.box(4, 6, 16, 6, 10, 17), Block.box(3, 7, 16, 7, 9, 17),
			Block.box(4, 7, 17, 5, 9, 18), Block.box(2, 5, 15, 3, 6, 16), Block.box(9, 6, 14, 10, 7, 16), Block.box(5, 5, 4, 11, 11, 6),
			Block.box(3, 5, 3, 13, 11, 4), Block.box(0, 8, 1, 16, 16, 3), Block.box(0, 8, 0, 16, 16, 1),
			Block.box(0, 4, 1, 16, 8, 3), Block.box(0, 4, 0, 16, 8, 1));
	private static final VoxelShape SHAPE_WEST = Shapes.or(Block.box(3, 6, 6, 11, 10, 10), Block.box(2, 5, 9, 4, 11, 14), Block.box(0, 5, 2, 4, 11, 9),
			Block.box(0, 10, 9, 2, 11, 14), Block.box(0, 5, 9, 2, 6, 14), Block.box(0, 6, 12, 2, 7, 14), Block.box(-1, 7, 12, 0, 9, 13),
			Block.box(0, 9, 12, 2, 10, 14), Block.box(0, 9, 9, 2, 10, 10), Block.box(-1, 6, 4, 0, 10, 6), Block.box(-1, 7, 3, 0, 9, 7),
			Block.box(-2, 7, 4, -1, 9, 5), Block.box(0, 5, -1, 1, 6, 2), Block.box(0, 6, 9, 2, 7, 10), Block.box(10, 5, 5, 12, 11, 11),
			Block.box(12, 5, 3, 13, 11, 13), Block.box(13, 8, 0, 15, 16, 16), Block.box(15, 8, 0, 16, 16, 16),
			Block.box(13, 4, 0, 15, 8, 16), Block.box(15, 4, 0, 16, 8, 16));

	public CopycatscharfenbergcouplerBlock() {
		// Gravel sound, hardness 1 and blast resistance 10; noOcclusion keeps the partial outline
		// from hiding neighbour faces, and the predicate makes it never a redstone conductor.
		super(BlockBehaviour.Properties.of().sound(SoundType.GRAVEL).strength(1, 10).noOcclusion().isRedstoneConductor((bs, br, bp) -> false));
		// New states face NORTH until placement or rotation changes them.
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	@Override
	public boolean propagatesSkylightDown(BlockState state, BlockGetter reader, BlockPos pos) {
		// Skylight passes straight down through the block whatever its outline.
		return true;
	}

	@Override
	public int getLightBlock(BlockState state, BlockGetter worldIn, BlockPos pos) {
		// Absorbs no light, so space around the partial outline stays lit.
		return 0;
	}

	@Override
	public VoxelShape getVisualShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		// The visual shape is empty, kept apart from the outline that getShape returns.
		return Shapes.empty();
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		VoxelShape shape;
		// FACING only holds horizontal values, so the default branch serves NORTH.
		switch (state.getValue(FACING)) {
			case EAST -> shape = SHAPE_EAST;
			case SOUTH -> shape = SHAPE_SOUTH;
			case WEST -> shape = SHAPE_WEST;
			default -> shape = SHAPE_NORTH;
		}
		return shape;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// Super runs first so the parent's properties stay in the state; without adding FACING,
		// every setValue(FACING, ...) in this class would throw.
		super.createBlockStateDefinition(builder);
		builder.add(FACING);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// Faces back toward the placer: a player looking north gets FACING SOUTH, which puts the
		// plate side on the north.
		return super.getStateForPlacement(context).setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Override
	public BlockState rotate(BlockState state, Rotation rot) {
		// Only FACING turns; CLOCKWISE_90 maps NORTH to EAST, so getShape switches to SHAPE_EAST.
		return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
	}

	@Override
	public BlockState mirror(BlockState state, Mirror mirrorIn) {
		// Mirror becomes a rotation: a facing along the mirrored axis turns 180 degrees, one
		// across it stays, and the result goes through rotate above.
		return state.rotate(mirrorIn.getRotation(state.getValue(FACING)));
	}

	// Only the plate side (opposite FACING) takes the copied material, and not toward the block it touches
	@Override
	public BlockState getAppearance(BlockState state, BlockAndTintGetter level, BlockPos pos, Direction side, @Nullable BlockState queryState, @Nullable BlockPos queryPos) {
		// Falls back to SOUTH if the state lacks FACING. Example: FACING NORTH gives plateSide
		// SOUTH, so a query for the EAST face returns this block's own state.
		Direction plateSide = state.getOptionalValue(FACING).map(Direction::getOpposite).orElse(Direction.SOUTH);
		if (side != plateSide) {
			return state;
		}
		// A query from the block directly behind the plate also gets the own state, so the face
		// against that neighbour is not reported as the material.
		if (queryPos != null && queryPos.equals(pos.relative(plateSide))) {
			return state;
		}
		// Remaining plate-side queries defer to CopycatBlock's own appearance lookup.
		return super.getAppearance(state, level, pos, side, queryState, queryPos);
	}

	// Connects textures only to blocks (or copycats) of the same material, never through the plate side
	@Override
	public boolean canConnectTexturesToward(BlockAndTintGetter reader, BlockPos fromPos, BlockPos toPos, BlockState state) {
		Direction plateSide = state.getOptionalValue(FACING).map(Direction::getOpposite).orElse(Direction.SOUTH);
		// Example: FACING EAST gives plateSide WEST, so the neighbour at fromPos.west() never
		// connects.
		if (toPos.equals(fromPos.relative(plateSide))) {
			return false;
		}
		BlockState ourMaterial = CopycatBlock.getMaterial(reader, fromPos);
		// With an air material nothing is compared and no connection is made.
		if (ourMaterial.isAir()) {
			return false;
		}
		BlockState neighbor = reader.getBlockState(toPos);
		// Another block of this same type is compared by its stored material, so two of these
		// copying stone connect; any other neighbour must itself be the material's block.
		if (neighbor.getBlock() == this) {
			return CopycatBlock.getMaterial(reader, toPos).is(ourMaterial.getBlock());
		}
		return neighbor.is(ourMaterial.getBlock());
	}

	@Override
	public BlockEntityType<? extends CopycatBlockEntity> getBlockEntityType() {
		// The registry entry is cast to the copycat type that newBlockEntity needs.
		return (BlockEntityType<? extends CopycatBlockEntity>) ExtraindecoModBlockEntities.COPYCATSCHARFENBERGCOUPLER.get();
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// Each placed block gets a plain CopycatBlockEntity of that type, which holds the material
		// read through getMaterial above.
		return new CopycatBlockEntity(getBlockEntityType(), pos, state);
	}

}
