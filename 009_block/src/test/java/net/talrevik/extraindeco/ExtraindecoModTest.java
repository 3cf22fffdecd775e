/*
 * Tests the block mod against a game state that `@BeforeAll` sets up the way the loader would. It
 * builds a mod bus and container, constructs the mod, fills every registry, and opens an overworld
 * that all tests share. The tests cover the registrations and their matching items, the
 * blockstate, model and loot JSON resources, and the coupler shapes in each facing. They also
 * check placement, rotation and mirroring, and how the copycat shows and joins its material.
 * Because the level is static, blocks placed by one test stay in it for later tests.
 */
package net.talrevik.extraindeco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.talrevik.extraindeco.block.CopycatscharfenbergcouplerBlock;
import net.talrevik.extraindeco.block.DprBlock;
import net.talrevik.extraindeco.block.SbbblueBlock;
import net.talrevik.extraindeco.block.SbbdoorredBlock;
import net.talrevik.extraindeco.block.ScharfenbergcouplerBlock;
import net.talrevik.extraindeco.init.ExtraindecoModBlockEntities;
import net.talrevik.extraindeco.init.ExtraindecoModBlocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExtraindecoModTest {
	/**
	 * The list order is north, east, south, west, so each facing's index equals its clockwise
	 * quarter turns from north, as `quarterTurns` relies on.
	 */
	private static final List<Direction> FACINGS = List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
	private static ServerLevel level;

	@BeforeAll
	static void joinMod() {
		IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
		ModContainer container = new ModContainer(ExtraindecoMod.MODID, modBus);
		// The container is added to the mod list before the mod is constructed, just as the loader
		// would do.
		ModList.get().add(container);
		new ExtraindecoMod(modBus);
		// Posting a `RegisterEvent` for every registry fills the block, item and block entity
		// deferred registers. The holders used by every test depend on this step.
		for (Registry<?> registry : BuiltInRegistries.all()) {
			modBus.post(new RegisterEvent(registry));
		}
		level = new MinecraftServer().overworld();
	}

	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath(ExtraindecoMod.MODID, path);
	}

	private static Block coupler() {
		return ExtraindecoModBlocks.SCHARFENBERGCOUPLER.get();
	}

	private static CopycatscharfenbergcouplerBlock copycat() {
		return (CopycatscharfenbergcouplerBlock) ExtraindecoModBlocks.COPYCATSCHARFENBERGCOUPLER.get();
	}

	@Test
	void registerEventsRegisterTheFiveBlocksTheirItemsAndTheCopycatBlockEntity() {
		var expected = java.util.Map.of("scharfenbergcoupler", ScharfenbergcouplerBlock.class, "copycatscharfenbergcoupler",
				CopycatscharfenbergcouplerBlock.class, "sbbdoorred", SbbdoorredBlock.class, "sbbblue", SbbblueBlock.class, "dpr", DprBlock.class);
		// For each name, the registered block must have the expected class. The item under the
		// same name must be a `BlockItem` pointing at that very block instance.
		expected.forEach((name, type) -> {
			Block block = BuiltInRegistries.BLOCK.get(id(name));
			assertInstanceOf(type, block, name);
			assertSame(block, assertInstanceOf(BlockItem.class, BuiltInRegistries.ITEM.get(id(name))).getBlock(), name);
		});
		assertSame(copycat(), BuiltInRegistries.BLOCK.get(id("copycatscharfenbergcoupler")));

		var type = ExtraindecoModBlockEntities.COPYCATSCHARFENBERGCOUPLER.get();
		assertSame(type, BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id("copycatscharfenbergcoupler")));
		BlockState state = copycat().defaultBlockState();
		assertEquals(Direction.NORTH, state.getValue(CopycatscharfenbergcouplerBlock.FACING));
		// `isValid` succeeds only if the state's block is among the type's valid blocks.
		assertTrue(type.isValid(state));
		assertSame(type, copycat().getBlockEntityType());
		// `create` runs the factory in `ExtraindecoModBlockEntities`, so the new entity must
		// report the holder's type.
		CopycatBlockEntity made = assertInstanceOf(CopycatBlockEntity.class, type.create(BlockPos.ZERO, state));
		assertSame(type, made.getType());
		assertSame(type, copycat().newBlockEntity(BlockPos.ZERO, state).getType());
	}

	private static JsonObject json(String path) throws Exception {
		// A missing resource gives a null stream, which fails with the path as its message. The
		// stream is closed after parsing.
		try (var in = ExtraindecoModTest.class.getClassLoader().getResourceAsStream(path)) {
			assertNotNull(in, path);
			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	@Test
	void everyBlockHasItsBlockstateModelsAndALootTableDroppingItsItemAndEveryItemItsModel() throws Exception {
		// Only blocks in the mod namespace are checked. Each blockstate variant's model `ns:path`
		// must exist at `assets/ns/models/path.json`. The first entry of the first loot pool must
		// name the block's own item, for example `extraindeco:dpr`.
		for (ResourceLocation id : BuiltInRegistries.BLOCK.keySet()) {
			if (id.getNamespace().equals(ExtraindecoMod.MODID)) {
				for (var variant : json("assets/extraindeco/blockstates/" + id.getPath() + ".json").getAsJsonObject("variants").entrySet()) {
					ResourceLocation model = ResourceLocation.parse(variant.getValue().getAsJsonObject().get("model").getAsString());
					json("assets/" + model.getNamespace() + "/models/" + model.getPath() + ".json");
				}
				JsonObject entry = json("data/extraindeco/loot_table/blocks/" + id.getPath() + ".json").getAsJsonArray("pools").get(0).getAsJsonObject()
						.getAsJsonArray("entries").get(0).getAsJsonObject();
				assertEquals(BuiltInRegistries.ITEM.getKey(BuiltInRegistries.BLOCK.get(id).asItem()).toString(), entry.get("name").getAsString(), id.toString());
			}
		}
		for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
			if (id.getNamespace().equals(ExtraindecoMod.MODID)) {
				json("assets/extraindeco/models/item/" + id.getPath() + ".json");
			}
		}
	}

	/** A box in block units turned clockwise (seen from above) about the block's centre, a quarter turn per step. */
	private static AABB turn(AABB box, int quarterTurns) {
		for (int i = 0; i < quarterTurns; i++) {
			// One step maps x to 1 - z and z to x. For example, x 0..0.25 with z 0..0.5 becomes x
			// 0.5..1 with z 0..0.25, which moves the north-west corner to north-east. Zero turns
			// return the box unchanged.
			box = new AABB(1 - box.maxZ, box.minY, box.minX, 1 - box.minZ, box.maxY, box.maxX);
		}
		return box;
	}

	private static List<AABB> shape(Block block, Direction facing) {
		// Both blocks are set through `ScharfenbergcouplerBlock.FACING`, so the copycat must use
		// that same property. Every call also asserts that the visual shape is empty before
		// returning the outline boxes.
		BlockState state = block.defaultBlockState().setValue(ScharfenbergcouplerBlock.FACING, facing);
		assertTrue(state.getVisualShape(level, BlockPos.ZERO, CollisionContext.empty()).isEmpty());
		return state.getShape(level, BlockPos.ZERO, CollisionContext.empty()).toAabbs();
	}

	private static double min(AABB box, Direction.Axis axis) {
		// `choose` returns whichever of the x, y or z values matches the axis.
		return axis.choose(box.minX, box.minY, box.minZ);
	}

	private static double max(AABB box, Direction.Axis axis) {
		return axis.choose(box.maxX, box.maxY, box.maxZ);
	}

	private static int quarterTurns(Direction facing) {
		// NORTH gives 0 and WEST gives 3.
		return FACINGS.indexOf(facing);
	}

	@Test
	void theCouplersShapeForEachFacingIsTheNorthShapeTurnedToIt() {
		List<AABB> north = shape(coupler(), Direction.NORTH);
		// North must consist of six boxes. Comparing sets ignores box order in each facing.
		assertEquals(6, north.size());
		for (Direction facing : FACINGS) {
			Set<AABB> expected = new HashSet<>();
			north.forEach(box -> expected.add(turn(box, quarterTurns(facing))));
			assertEquals(expected, new HashSet<>(shape(coupler(), facing)), facing.toString());
		}
	}

	@Test
	void theCopycatsShapeKeepsEveryBoxAndTheShaftInEachFacingWithThePlateOppositeTheFacing() {
		List<AABB> north = shape(copycat(), Direction.NORTH);
		// The shaft from the coupler head back to the plate: 4 x 4 pixels across, z 3 to 11 when facing north.
		AABB shaft = new AABB(6 / 16.0, 6 / 16.0, 3 / 16.0, 10 / 16.0, 10 / 16.0, 11 / 16.0);
		for (Direction facing : FACINGS) {
			List<AABB> boxes = shape(copycat(), facing);
			// A box without volume would be dropped from the shape, so each facing keeps all of NORTH's boxes.
			assertEquals(north.size(), boxes.size(), facing.toString());
			assertTrue(boxes.contains(turn(shaft, quarterTurns(facing))), facing + " lacks its shaft: " + boxes);
			// The full-width plate sits against the face opposite FACING, where getAppearance shows the material.
			Direction plate = facing.getOpposite();
			// `across` is the horizontal axis at right angles to the facing, and the plate must
			// span all of it, from 0 to 1. For example, facing east puts the plate on the west, so
			// it needs x min 0 and z 0..1.
			Direction.Axis across = facing.getClockWise().getAxis();
			assertTrue(boxes.stream().anyMatch(box -> min(box, across) == 0 && max(box, across) == 1
					&& (plate.getAxisDirection() == Direction.AxisDirection.NEGATIVE ? min(box, plate.getAxis()) == 0 : max(box, plate.getAxis()) == 1)),
					facing + " has no plate on " + plate);
		}
	}

	private static BlockPlaceContext placedLooking(float yRot) {
		// The player's yaw sets the direction it looks. The hit lands on the top face of the
		// origin block.
		Player player = new Player(level, "placer");
		player.setYRot(yRot);
		return new BlockPlaceContext(new UseOnContext(player, InteractionHand.MAIN_HAND,
				new BlockHitResult(new Vec3(0.5, 1, 0.5), Direction.UP, BlockPos.ZERO, false)));
	}

	@Test
	void placementFacesThePlacerAndRotationAndMirrorTurnTheFacing() {
		for (Block block : List.of(coupler(), copycat())) {
			// Yaw 180 looks north, 270 east: the coupler's front turns back toward the player.
			assertEquals(Direction.SOUTH, block.getStateForPlacement(placedLooking(180)).getValue(ScharfenbergcouplerBlock.FACING));
			assertEquals(Direction.WEST, block.getStateForPlacement(placedLooking(270)).getValue(ScharfenbergcouplerBlock.FACING));

			BlockState north = block.defaultBlockState();
			assertEquals(Direction.EAST, north.rotate(Rotation.CLOCKWISE_90).getValue(ScharfenbergcouplerBlock.FACING));
			assertEquals(Direction.WEST, north.rotate(Rotation.COUNTERCLOCKWISE_90).getValue(ScharfenbergcouplerBlock.FACING));
			// `LEFT_RIGHT` turns north into south, while `FRONT_BACK` leaves north unchanged.
			assertEquals(Direction.SOUTH, north.mirror(Mirror.LEFT_RIGHT).getValue(ScharfenbergcouplerBlock.FACING));
			assertEquals(Direction.NORTH, north.mirror(Mirror.FRONT_BACK).getValue(ScharfenbergcouplerBlock.FACING));
		}
	}

	@Test
	void theCopycatShowsAndJoinsItsMaterialOnlyOnThePlateSideAwayFromTheBlockItTouches() {
		CopycatscharfenbergcouplerBlock block = copycat();
		BlockPos pos = new BlockPos(10, 64, 10);
		// Facing east puts the plate on the west side.
		BlockState state = block.defaultBlockState().setValue(CopycatscharfenbergcouplerBlock.FACING, Direction.EAST);
		// Flag 3 both updates neighbours and sends the change to clients.
		level.setBlock(pos, state, 3);
		// The entity comes from the block itself and is then put in the level, so `getAppearance`
		// can read its material there.
		CopycatBlockEntity copycat = (CopycatBlockEntity) block.newBlockEntity(pos, state);
		level.setBlockEntity(copycat);
		// A query position five blocks up is not the block the plate touches.
		BlockPos elsewhere = pos.above(5);

		// Without a material the plate looks like the copycat and joins nothing.
		assertSame(state, block.getAppearance(state, level, pos, Direction.WEST, null, elsewhere));
		assertFalse(block.canConnectTexturesToward(level, pos, pos.north(), state));

		BlockState material = ExtraindecoModBlocks.DPR.get().defaultBlockState();
		copycat.setMaterial(material);
		// With a material set, only the west (plate) face shows it. The east face, or the west
		// face queried from the touching block at `pos.west()`, shows the copycat's own state.
		assertSame(material, block.getAppearance(state, level, pos, Direction.WEST, null, elsewhere));
		assertSame(state, block.getAppearance(state, level, pos, Direction.EAST, null, elsewhere));
		assertSame(state, block.getAppearance(state, level, pos, Direction.WEST, null, pos.west()));

		level.setBlock(pos.north(), material, 3);
		level.setBlock(pos.south(), ExtraindecoModBlocks.SBBBLUE.get().defaultBlockState(), 3);
		level.setBlock(pos.west(), material, 3);
		// North holds the same material, so it joins. South holds a different block, so it does
		// not. West holds the material, but it lies on the plate side and is still refused.
		assertTrue(block.canConnectTexturesToward(level, pos, pos.north(), state));
		assertFalse(block.canConnectTexturesToward(level, pos, pos.south(), state));
		assertFalse(block.canConnectTexturesToward(level, pos, pos.west(), state), "never through the plate side");

		// Another coupler joins only when it copies the same material.
		BlockPos next = pos.above();
		level.setBlock(next, state, 3);
		CopycatBlockEntity neighbour = (CopycatBlockEntity) block.newBlockEntity(next, state);
		level.setBlockEntity(neighbour);
		// A neighbouring copycat with no material does not join. Once it holds the same material
		// as this one, it does.
		assertFalse(block.canConnectTexturesToward(level, pos, next, state));
		neighbour.setMaterial(material);
		assertTrue(block.canConnectTexturesToward(level, pos, next, state));
	}
}
