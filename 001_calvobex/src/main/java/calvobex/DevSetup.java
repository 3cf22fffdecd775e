package calvobex;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.api.contraption.BlockMovementChecks;
import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlock;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.decoration.copycat.CopycatPanelBlock;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.content.kinetics.belt.item.BeltConnectorItem;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackPropagator;
import com.simibubi.create.content.trains.track.TrackShape;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Builds the test train: a targeted station on a straight track, a small bogey with train controls,
 * a plank body carrying a sticker (the Functional Fob), optional fixtures, and super glue over the body.
 * Server-only.
 *
 * Coordinates are RELATIVE to the build origin.
 */
public final class DevSetup {

    /** One pending auto-assembly, retried every tick for a while. */
    private record Pending(ServerLevel level, BlockPos stationPos, java.util.UUID owner, int[] age) {}
    /**
     * Entries are removed only through the iterator in tick. Calling assembleSoon while tick is
     * iterating would throw ConcurrentModificationException. The age field is an int[] so tick can
     * count it up in place inside the immutable record.
     */
    private static final java.util.List<Pending> PENDING = new java.util.ArrayList<>();

    private DevSetup() {}

    // Obstacle. -Dctf.obstacle=block -> a single stone block in front of the train;
    // "wall" -> stone walls on both sides of the track; "" -> nothing.
    public static String obstacle = System.getProperty("ctf.obstacle", "").trim();

    /**
     * With -Dctf.hiddenSticker the sticker cell is replaced by a Copycat panel that carries the
     * hidden-sticker marker.
     */
    public static final boolean HIDDEN_STICKER = Boolean.getBoolean("ctf.hiddenSticker");

    /** Build the train with NO Functional Fob, so it stays an ordinary train. */
    public static boolean noSticker = false;

    /** Place a Mechanical Drill at the west end of the train, facing west, plus stone ahead of it to drill. */
    public static boolean drillAhead = false;

    /** Place a Mechanical Harvester on a plank at the west end of the train, facing west. */
    public static boolean harvesterAhead = false;

    /** Place a Deployer at the west end of the train, facing west, with an iron hoe in its inventory. */
    public static boolean deployerAhead = false;

    /** Place a Mechanical Saw at the west end of the train, facing west. */
    public static boolean sawAhead = false;

    /** Place a Mechanical Plough on dirt at the west end of the train, facing west. */
    public static boolean ploughAhead = false;

    /**
     * Put a Portable Storage Interface on the train and a counterpart beside the track, plus an
     * item vault on the train body.
     */
    public static boolean psiAside = false;

    /** How many cells west of the train's interface the counterpart beside the track sits. */
    public static int psiAhead = 0;

    /**
     * Put a Fluid Tank on the train with a Portable Fluid Interface next to it, and a counterpart
     * beside the track.
     */
    public static boolean fluidAside = false;

    /** Build a Mechanical Pump between a source and a target Fluid Tank, driven by a Creative Motor. */
    public static boolean pumpRig = false;
    /** The pump parts, relative to the bogey and the track row. */
    public static final BlockPos PUMP_SOURCE = new BlockPos(0, 2, 1), PUMP_TARGET = new BlockPos(2, 2, 1),
            PUMP_BLOCK = new BlockPos(1, 2, 1);

    /** Build a Mechanical Mixer over a Basin, driven by a Creative Motor through a shaft and a cogwheel. */
    public static boolean mixerRig = false;
    /** The mixer parts, relative to the bogey and the track row. */
    public static final BlockPos MIXER_BASIN = new BlockPos(1, 1, 1), MIXER_BLOCK = new BlockPos(1, 3, 1);

    /**
     * Track layout, relative to a build origin: a straight rail along X from trackFromX to trackToX
     * at height TRACK_Y in row Z, with the station next to STATION_X.
     */
    public static final int DRILL_TARGET_FIRST = 6, DRILL_TARGETS = 3; // a bed of stone to drill
    /**
     * These are mutable, but build clears only x 4 to 91 above the track. The span must include
     * STATION_X and bx for the station and bogey to sit on rail. The default 5 to 90 lays 86
     * pieces.
     */
    public static int trackFromX = 5, trackToX = 90; // adjustable track span
    public static final int STATION_X = 45;
    public static final int TRACK_Y = 1;
    public static final int Z = 2;

    /** The extra blocks placed on the train by the last build. */
    public static final List<PlacedExtra> PLACED_EXTRAS = new ArrayList<>();
    /** Ids of the extras placed in builds after which the Functional Fob was gone. */
    public static final Set<String> STICKER_LOST = new TreeSet<>();
    /** -Dctf.machinery: item vaults, a depot and a belt on the train body. */
    public static final boolean MACHINERY = Boolean.getBoolean("ctf.machinery");
    /** -Dctf.kinetics: a Creative Motor and a shaft on the train body. */
    public static final boolean KINETICS = Boolean.getBoolean("ctf.kinetics");

    /** One extra block on the train: its id, its slot and whether it takes two cells. */
    public record PlacedExtra(ResourceLocation id, BlockPos slot, boolean tall) {}

    /** When non-null, used instead of the ctf.extraBlocks system property. */
    public static List<ResourceLocation> extraBlockOverride;

    /** The extra block ids, from the override or from -Dctf.extraBlocks=ns:path,ns:path. */
    public static List<ResourceLocation> extraBlockIds() {
        // The override list itself is returned, not a copy.
        if (extraBlockOverride != null) return extraBlockOverride;
        String raw = System.getProperty("ctf.extraBlocks", "").trim();
        List<ResourceLocation> ids = new ArrayList<>();
        if (raw.isBlank()) return ids;
        // Empty parts are skipped, so "a:b,,c:d" yields two ids. A malformed id throws out of this
        // method.
        for (String part : raw.split(","))
            if (!part.isBlank()) ids.add(ResourceLocation.parse(part.trim()));
        return ids;
    }

    /** Candidate cells for extra blocks, relative to the bogey and the track row. */
    public static final BlockPos[] EXTRA_SLOTS = {
            new BlockPos(2, 0, 1), new BlockPos(2, 1, 1), new BlockPos(1, 1, 1),
            new BlockPos(2, 2, 0), new BlockPos(1, 2, 1), new BlockPos(2, 2, 1)};

    // Station position, relative to the build origin.
    public static BlockPos stationRel() { return new BlockPos(STATION_X, TRACK_Y + 1, Z - 1); }

    /** Place a Train Station at stationPos, targeting the track beside it towards +X, replacing whatever was there. */
    public static StationBlockEntity placeStation(ServerLevel level, BlockPos stationPos) { return placeStation(level, stationPos, true); }
    /** towardsPlusX is stored as the station's target direction. */
    public static StationBlockEntity placeStation(ServerLevel level, BlockPos stationPos, boolean towardsPlusX) {
        level.setBlock(stationPos, AllBlocks.TRACK_STATION.get().defaultBlockState(), Block.UPDATE_ALL);
        StationBlockEntity station = (StationBlockEntity) level.getBlockEntity(stationPos);
        // The settings are written through a save and load round trip of the block entity's tag.
        // For the default origin, the station at (45,2,1) targets the track at (45,1,2).
        CompoundTag t = station.saveWithoutMetadata(level.registryAccess());
        // the target track is one cell below and one cell south of the station
        t.put("TargetTrack", NbtUtils.writeBlockPos(new BlockPos(0, -1, 1)));
        t.putBoolean("TargetDirection", towardsPlusX);
        station.loadWithComponents(t, level.registryAccess());
        return station;
    }

    /**
     * Order matters here. The rails go down before the station so it has track to target. The
     * sticker goes in before the extras so its loss can be detected. The glue is added last so it
     * covers everything placed. Later writes to a shared cell replace earlier ones: bx+1, by+1,
     * Z+1 is written by the vault, pump cogwheel, fluid tank, extras, MACHINERY and KINETICS, in
     * that order.
     */
    public static StationBlockEntity build(ServerLevel level, BlockPos o) {
        // remove old glue in the local area around the build origin
        AABB area = new AABB(Vec3.atLowerCornerOf(o.offset(0, -2, -4)), Vec3.atLowerCornerOf(o.offset(96, 12, 12)));
        for (SuperGlueEntity glue : level.getEntitiesOfClass(SuperGlueEntity.class, area)) glue.discard();

        // The XO shape is a straight piece along X, matching the rail row.
        BlockState track = AllBlocks.TRACK.get().defaultBlockState().setValue(TrackBlock.SHAPE, TrackShape.XO);
        // clear a wide box above the track so a previous train can't be in the way
        for (int x = 4; x <= 91; x++)
            for (int y = TRACK_Y + 1; y <= TRACK_Y + 5; y++)
                for (int z = Z - 1; z <= Z + 2; z++)
                    level.setBlock(o.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        // straight rail along X
        for (int x = trackFromX; x <= trackToX; x++) level.setBlock(o.offset(x, TRACK_Y, Z), track, Block.UPDATE_ALL);
        // connect the placed track pieces
        for (int x = trackFromX; x <= trackToX; x++) TrackPropagator.onRailAdded(level, o.offset(x, TRACK_Y, Z), track);

        // The bogey stands one cell east of the station (STATION_X + 1), on top of the rail at y
        // 2.
        int bx = 46;
        int by = TRACK_Y + 1;
        StationBlockEntity station = placeStation(level, o.offset(stationRel()));

        level.setBlock(o.offset(bx, by, Z), AllBlocks.SMALL_BOGEY.get().defaultBlockState().setValue(AbstractBogeyBlock.AXIS, Direction.Axis.X), Block.UPDATE_ALL);
        level.setBlock(o.offset(bx, by + 1, Z), AllBlocks.TRAIN_CONTROLS.get().defaultBlockState().setValue(ControlsBlock.FACING, Direction.EAST), Block.UPDATE_ALL);
        // plank body
        BlockState plank = Blocks.OAK_PLANKS.defaultBlockState();
        level.setBlock(o.offset(bx + 1, by,     Z), plank, Block.UPDATE_ALL);
        level.setBlock(o.offset(bx + 2, by,     Z), plank, Block.UPDATE_ALL);
        level.setBlock(o.offset(bx + 1, by + 1, Z), plank, Block.UPDATE_ALL);
        level.setBlock(o.offset(bx + 2, by + 1, Z), plank, Block.UPDATE_ALL);
        BlockState stone = Blocks.STONE.defaultBlockState();
        if (obstacle.equals("block")) {
            // This is a single block at x 30 (bx-16), level with the controls.
            level.setBlock(o.offset(bx - 16, by + 1, Z), stone, Block.UPDATE_ALL);
        } else if (obstacle.equals("wall")) {
            // These are walls ten cells long (x 26 to 35) and five high, in the rows right beside
            // the track.
            for (int dx = bx - 20; dx <= bx - 11; dx++)
                for (int y = by; y <= by + 4; y++) {
                    level.setBlock(o.offset(dx, y, Z - 1), stone, Block.UPDATE_ALL);
                    level.setBlock(o.offset(dx, y, Z + 1), stone, Block.UPDATE_ALL);
                }
        }
        // Actor on the west end of the train, facing WEST.
        if (drillAhead) {
            // All actors use cell bx-1, so with several flags set the later block replaces the
            // earlier one: plough over saw over deployer over harvester over drill. The stone
            // targets sit at bx-6 to bx-8 (x 40 to 42).
            level.setBlock(o.offset(bx - 1, by, Z),
                    AllBlocks.MECHANICAL_DRILL.get().defaultBlockState()
                            .setValue(DirectionalKineticBlock.FACING, Direction.WEST), Block.UPDATE_ALL);
            // stone targets a few cells ahead of the drill
            for (int i = DRILL_TARGET_FIRST; i < DRILL_TARGET_FIRST + DRILL_TARGETS; i++) level.setBlock(o.offset(bx - i, by, Z), stone, Block.UPDATE_ALL);
        }
        if (harvesterAhead) {
            // the harvester sits on a plank in front of the bogey
            level.setBlock(o.offset(bx - 1, by, Z), plank, Block.UPDATE_ALL);
            level.setBlock(o.offset(bx - 1, by + 1, Z),
                    AllBlocks.MECHANICAL_HARVESTER.get().defaultBlockState()
                            .setValue(HorizontalDirectionalBlock.FACING, Direction.WEST), Block.UPDATE_ALL);
        }
        if (deployerAhead) {
            BlockPos deployerPos = o.offset(bx - 1, by, Z);
            level.setBlock(deployerPos, AllBlocks.DEPLOYER.get().defaultBlockState()
                            .setValue(DirectionalKineticBlock.FACING, Direction.WEST), Block.UPDATE_ALL);
            BlockEntity be = level.getBlockEntity(deployerPos);
            if (be != null) {
                // put an iron hoe into slot 0 of the deployer's inventory
                CompoundTag t = be.saveWithoutMetadata(level.registryAccess());
                // ItemStack.save returns a generic Tag; the stack is written as a compound so Slot
                // can be added.
                CompoundTag itemTag = (CompoundTag) new ItemStack(Items.IRON_HOE).save(level.registryAccess(), new CompoundTag());
                itemTag.putByte("Slot", (byte) 0);
                ListTag inventory = new ListTag();
                inventory.add(itemTag);
                // This replaces the whole Inventory list, so slot 0 holds the hoe and nothing
                // else.
                t.put("Inventory", inventory);
                be.loadWithComponents(t, level.registryAccess());
                be.setChanged();
            }
        }
        if (sawAhead) {
            level.setBlock(o.offset(bx - 1, by, Z),
                    AllBlocks.MECHANICAL_SAW.get().defaultBlockState()
                            .setValue(DirectionalKineticBlock.FACING, Direction.WEST), Block.UPDATE_ALL);
        }
        if (ploughAhead) {
            // the plough sits on dirt in front of the bogey
            level.setBlock(o.offset(bx - 1, by, Z), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(o.offset(bx - 1, by + 1, Z),
                    AllBlocks.MECHANICAL_PLOUGH.get().defaultBlockState()
                            .setValue(HorizontalDirectionalBlock.FACING, Direction.WEST), Block.UPDATE_ALL);
        }

        // item vault on a side cell of the train body
        if (drillAhead || harvesterAhead || deployerAhead || sawAhead || ploughAhead || psiAside)
            level.setBlock(o.offset(bx + 1, by + 1, Z + 1),
                    AllBlocks.ITEM_VAULT.get().defaultBlockState()
                            .setValue(BlockStateProperties.HORIZONTAL_AXIS, Direction.Axis.X), Block.UPDATE_ALL);

        // PSI fixture: one interface rides on the train, its counterpart stands beside the track,
        // psiAhead cells further west.
        if (psiAside) {
            // The two interfaces face each other across row Z-1. With psiAhead 0 both are at x 47;
            // with psiAhead 3 the counterpart is at x 44. Row Z-2 lies outside the box build
            // clears.
            level.setBlock(o.offset(bx + 1, by + 2, Z), AllBlocks.PORTABLE_STORAGE_INTERFACE.get().defaultBlockState()
                    .setValue(PortableStorageInterfaceBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
            level.setBlock(o.offset(bx + 1 - psiAhead, by + 2, Z - 2), AllBlocks.PORTABLE_STORAGE_INTERFACE.get().defaultBlockState()
                    .setValue(PortableStorageInterfaceBlock.FACING, Direction.SOUTH), Block.UPDATE_ALL);
        }

        // Mechanical Mixer over a Basin on the train body.
        if (mixerRig) {
            // The basin is at (bx+1, by+1, Z+1) and the mixer two cells higher, leaving one empty
            // cell between them.
            level.setBlock(o.offset(bx + MIXER_BASIN.getX(), by + MIXER_BASIN.getY(), Z + MIXER_BASIN.getZ()),
                    AllBlocks.BASIN.get().defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(o.offset(bx + MIXER_BLOCK.getX(), by + MIXER_BLOCK.getY(), Z + MIXER_BLOCK.getZ()),
                    AllBlocks.MECHANICAL_MIXER.get().defaultBlockState(), Block.UPDATE_ALL);
            // drive: a cogwheel beside the mixer, a vertical shaft below it and a Creative Motor facing up
            level.setBlock(o.offset(bx + 2, by + 3, Z + 1), AllBlocks.COGWHEEL.get().defaultBlockState()
                    .setValue(RotatedPillarKineticBlock.AXIS, Direction.Axis.Y), Block.UPDATE_ALL);
            level.setBlock(o.offset(bx + 2, by + 2, Z + 1), AllBlocks.SHAFT.get().defaultBlockState()
                    .setValue(RotatedPillarKineticBlock.AXIS, Direction.Axis.Y), Block.UPDATE_ALL);
            level.setBlock(o.offset(bx + 2, by + 1, Z + 1), AllBlocks.CREATIVE_MOTOR.get().defaultBlockState()
                    .setValue(DirectionalKineticBlock.FACING, Direction.UP), Block.UPDATE_ALL);
            if (level.getBlockEntity(o.offset(bx + 2, by + 1, Z + 1)) instanceof CreativeMotorBlockEntity motor) {
                // The motor is set to 64 before updateGeneratedRotation so the new speed reaches
                // the shaft, cogwheel and mixer. The pump rig's motor keeps its default.
                motor.generatedSpeed.setValue(64);
                motor.updateGeneratedRotation();
            }
        }

        // Mechanical Pump rig: a source and a target Tank, the pump facing EAST, driven by a
        // Creative Motor through a cogwheel.
        if (pumpRig) {
            // The source, pump and target run west to east at by+2. The cogwheel under the pump is
            // driven by the motor at bx+2.
            level.setBlock(o.offset(bx + PUMP_SOURCE.getX(), by + PUMP_SOURCE.getY(), Z + PUMP_SOURCE.getZ()),
                    AllBlocks.FLUID_TANK.get().defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(o.offset(bx + PUMP_TARGET.getX(), by + PUMP_TARGET.getY(), Z + PUMP_TARGET.getZ()),
                    AllBlocks.FLUID_TANK.get().defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(o.offset(bx + 1, by + 2, Z + 1), AllBlocks.MECHANICAL_PUMP.get().defaultBlockState()
                    .setValue(DirectionalKineticBlock.FACING, Direction.EAST), Block.UPDATE_ALL);
            level.setBlock(o.offset(bx + 1, by + 1, Z + 1), AllBlocks.COGWHEEL.get().defaultBlockState()
                    .setValue(RotatedPillarKineticBlock.AXIS, Direction.Axis.X), Block.UPDATE_ALL);
            level.setBlock(o.offset(bx + 2, by + 1, Z + 1), AllBlocks.CREATIVE_MOTOR.get().defaultBlockState()
                    .setValue(DirectionalKineticBlock.FACING, Direction.WEST), Block.UPDATE_ALL);
        }

        // Fluid Tank on the train with a Portable Fluid Interface on the body.
        if (fluidAside) {
            // These cells are the ones the item vault and the PSI use, so with psiAside also set
            // the fluid blocks win.
            level.setBlock(o.offset(bx + 1, by + 1, Z + 1), AllBlocks.FLUID_TANK.get().defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(o.offset(bx + 1, by + 2, Z), AllBlocks.PORTABLE_FLUID_INTERFACE.get().defaultBlockState()
                    .setValue(PortableStorageInterfaceBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
            // counterpart beside the track, on the other side
            level.setBlock(o.offset(bx + 1, by + 2, Z - 2), AllBlocks.PORTABLE_FLUID_INTERFACE.get().defaultBlockState()
                    .setValue(PortableStorageInterfaceBlock.FACING, Direction.SOUTH), Block.UPDATE_ALL);
        }

        // glue box over the train body; it reaches one cell further west when an actor sits there
        BlockPos gMin = o.offset((drillAhead || harvesterAhead || deployerAhead || sawAhead || ploughAhead) ? bx - 1 : bx, by, Z);
        // The sticker is on the wall beside the lower plank, facing SOUTH, so its support is the
        // plank on its north side.
        BlockPos stickerAt = o.offset(bx + 1, by, Z + 1);
        if (!noSticker) {
            level.setBlock(stickerAt, StickerContent.STICKER.get().defaultBlockState()
                    .setValue(StickerBlock.FACE, AttachFace.WALL)
                    .setValue(StickerBlock.FACING, Direction.SOUTH), Block.UPDATE_ALL);
        }
        if (HIDDEN_STICKER && !noSticker) {
            // replace the sticker cell with a Copycat panel marked as a hidden sticker
            level.setBlock(stickerAt, AllBlocks.COPYCAT_PANEL.get().defaultBlockState()
                    .setValue(CopycatPanelBlock.FACING, Direction.SOUTH), Block.UPDATE_ALL);
            // This assumes the Copycat panel has a block entity right after setBlock.
            level.getBlockEntity(stickerAt).setData(StickerContent.HIDDEN_STICKER, true);
            level.getBlockEntity(stickerAt).setChanged();
        }
        // EXTRA blocks on the train, before the glue, one per slot
        PLACED_EXTRAS.clear();
        Set<BlockPos> used = new HashSet<>();
        for (ResourceLocation id : extraBlockIds()) {
            Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(id);
            // Unknown ids consume no slot.
            if (block.isEmpty()) { TrainFunctionality.LOG.warn("[CTF] extra block {} does not exist, skipped", id); continue; }
            BlockState state = block.get().defaultBlockState();
            // place extras dry
            if (state.hasProperty(BlockStateProperties.WATERLOGGED)) state = state.setValue(BlockStateProperties.WATERLOGGED, false);
            // two-high blocks take a slot below y=2 and the free cell above it
            boolean tall = state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF);
            // A slot is chosen in EXTRA_SLOTS order. The first free slot where canStay holds wins,
            // otherwise the first free slot at all. Tall blocks skip canStay, so they take the
            // first free slot below y=2 whose cell above is also free. With nothing used yet, that
            // is (2,0,1) plus (2,1,1).
            BlockPos slot = null, anySlot = null;
            for (BlockPos c : EXTRA_SLOTS) {
                // The y < 2 limit keeps the upper half at y 2 or lower, the top row of the slot
                // grid.
                if (used.contains(c) || (tall && (c.getY() >= 2 || used.contains(c.above())))) continue;
                if (anySlot == null) anySlot = c;
                if (tall || canStay(level, o.offset(bx + c.getX(), by + c.getY(), Z + c.getZ()), state)) { slot = c; }
                if (slot != null) break;
            }
            // The fallback can put a block where it cannot survive; mountOnTheBody then tries to
            // turn it.
            if (slot == null) slot = anySlot; // fall back to the first free slot
            // There are six slots, so at most six single extras fit. Each tall one uses two.
            if (slot == null) { TrainFunctionality.LOG.warn("[CTF] no free slot left for {}", id); continue; }
            used.add(slot);
            if (tall) {
                used.add(slot.above());
                level.setBlock(o.offset(bx + slot.getX(), by + slot.getY(),     Z + slot.getZ()),
                        state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER), Block.UPDATE_ALL);
                level.setBlock(o.offset(bx + slot.getX(), by + slot.getY() + 1, Z + slot.getZ()),
                        state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
            } else {
                BlockPos at = o.offset(bx + slot.getX(), by + slot.getY(), Z + slot.getZ());
                level.setBlock(at, state, Block.UPDATE_ALL);
                // turn the block so it attaches to the train body
                mountOnTheBody(level, at, id);
            }
            PLACED_EXTRAS.add(new PlacedExtra(id, slot, tall));
        }
        // report when placing the extras removed the sticker
        if (!noSticker && !HIDDEN_STICKER && !level.getBlockState(stickerAt).is(StickerContent.STICKER.get())) {
            // Every extra of this build is recorded, not only the one that removed the sticker.
            // The TreeSet keeps ids sorted and unique across builds.
            STICKER_LOST.addAll(PLACED_EXTRAS.stream().map(p -> p.id().toString()).toList());
            TrainFunctionality.LOG.info("[CTF] the Functional Fob of the test train is gone after placing {} (now {})",
                    PLACED_EXTRAS.stream().map(PlacedExtra::id).toList(), level.getBlockState(stickerAt));
        }
        // These writes come after the extras, so they replace any extra in slots (1,1,1) and
        // (2,1,1). PLACED_EXTRAS still lists those extras.
        if (MACHINERY) {
            // two item vaults on the side of the body
            level.setBlock(o.offset(bx + 1, by + 1, Z + 1), AllBlocks.ITEM_VAULT.get().defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_AXIS, Direction.Axis.X), Block.UPDATE_ALL);
            level.setBlock(o.offset(bx + 2, by + 1, Z + 1), AllBlocks.ITEM_VAULT.get().defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_AXIS, Direction.Axis.X), Block.UPDATE_ALL);
            // a depot on the body and a belt on top of the vaults
            level.setBlock(o.offset(bx + 1, by + 2, Z), AllBlocks.DEPOT.get().defaultBlockState(), Block.UPDATE_ALL);
            // The belt runs across the tops of the two vaults, from bx+1 to bx+2.
            BeltConnectorItem.createBelts(level, o.offset(bx + 1, by + 2, Z + 1), o.offset(bx + 2, by + 2, Z + 1));
        }
        // This runs after MACHINERY and replaces its two vaults when both flags are set.
        if (KINETICS) {
            level.setBlock(o.offset(bx + 1, by + 1, Z + 1), AllBlocks.CREATIVE_MOTOR.get().defaultBlockState()
                    .setValue(DirectionalKineticBlock.FACING, Direction.EAST), Block.UPDATE_ALL);
            level.setBlock(o.offset(bx + 2, by + 1, Z + 1), AllBlocks.SHAFT.get().defaultBlockState()
                    .setValue(RotatedPillarKineticBlock.AXIS, Direction.Axis.X), Block.UPDATE_ALL);
        }
        // The glue box takes the lower corners of gMin and gMax, so it covers cells gMin up to
        // gMax minus one. By default that is bx..bx+2, by..by+2 and Z..Z+1 (x 46 to 48, y 2 to 4,
        // z 2 to 3). An actor moves the west edge to bx-1, and mixerRig raises the top to by+4 so
        // the mixer at by+3 is inside. The station at Z-1 and the counterparts at Z-2 always stay
        // outside the box.
        BlockPos gMax = o.offset(bx + 3, by + (mixerRig ? 5 : 3), Z + 2);
        level.addFreshEntity(new SuperGlueEntity(level, new AABB(Vec3.atLowerCornerOf(gMin), Vec3.atLowerCornerOf(gMax))));

        return station;
    }

    /** -Dctf.noMountFix turns mountOnTheBody off. */
    private static final boolean NO_MOUNT_FIX = Boolean.getBoolean("ctf.noMountFix");

    /**
     * Turns a facing block so it attaches to the train body. If no facing attaches it and it cannot
     * survive as placed, it is turned to any horizontal facing it can survive in; if there is none,
     * that is logged with its id.
     */
    private static void mountOnTheBody(ServerLevel level, BlockPos at, ResourceLocation id) {
        // With the flag set, blocks stay exactly as placed, even when they cannot survive there.
        if (NO_MOUNT_FIX) return;
        BlockState state = level.getBlockState(at);
        // HORIZONTAL_FACING is preferred; FACING is used only when it is absent.
        Property<?> facing = null;
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) facing = BlockStateProperties.HORIZONTAL_FACING;
        else if (state.hasProperty(BlockStateProperties.FACING)) facing = BlockStateProperties.FACING;
        if (facing == null) return;
        // A block already attached keeps its facing.
        if (attachedToBody(level, at, state)) return; // already attached to the train body
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // FACING also holds UP and DOWN, but only horizontal values that the property really
            // has are tried.
            if (!((DirectionProperty) facing).getPossibleValues().contains(d)) continue;
            @SuppressWarnings({"unchecked", "rawtypes"})
            BlockState turned = (BlockState) state.setValue((Property) facing, d);
            // A facing is taken only if the block both survives and attaches; the first such one
            // in plane order wins.
            if (turned.canSurvive(level, at) && attachedToBody(level, at, turned)) {
                level.setBlock(at, turned, Block.UPDATE_ALL);
                TrainFunctionality.LOG.info("[CTF] mounted {} on the train body (facing {} instead of {})",
                        id, d, state.getValue((Property) facing));
                return;
            }
        }
        // No facing attaches it: at least let it survive in its slot.
        if (!state.canSurvive(level, at)) {
            // This is a fallback for survival only, so the block may still not count as attached.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (!((DirectionProperty) facing).getPossibleValues().contains(d)) continue;
                @SuppressWarnings({"unchecked", "rawtypes"})
                BlockState turned = (BlockState) state.setValue((Property) facing, d);
                if (turned.canSurvive(level, at)) {
                    level.setBlock(at, turned, Block.UPDATE_ALL);
                    TrainFunctionality.LOG.info("[CTF] turned {} to face {} so it can stay on the train body (Create has no attachment rule for it)",
                            id, d);
                    return;
                }
            }
            // Nothing is changed in this case; the block stays as placed.
            TrainFunctionality.LOG.info("[CTF] {} cannot stay in its slot facing any side", id);
        }
    }

    /** Can the block survive at the cell, as it is or turned to some horizontal facing? */
    private static boolean canStay(ServerLevel level, BlockPos at, BlockState state) {
        // A check that throws counts as "cannot stay", so the slot loop carries on.
        try {
            if (state.canSurvive(level, at)) return true;
            for (DirectionProperty facing : new DirectionProperty[]{
                    BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.FACING}) {
                if (state.hasProperty(facing))
                    for (Direction d : Direction.Plane.HORIZONTAL)
                        if (facing.getPossibleValues().contains(d) && state.setValue(facing, d).canSurvive(level, at)) return true;
            }
            return false;
        } catch (RuntimeException e) {
            TrainFunctionality.LOG.info("[CTF] asking whether {} can stay at {} threw: {}", state, at, e.toString());
            return false;
        }
    }

    /** Is the block attached, by Create's rules, towards any non-air neighbour? */
    private static boolean attachedToBody(ServerLevel level, BlockPos at, BlockState state) {
        // All six neighbours are tried, and air cells are skipped.
        for (Direction d : Direction.values()) {
            try {
                if (level.getBlockState(at.relative(d)).isAir()) continue;
                if (BlockMovementChecks.isBlockAttachedTowards(state, level, at, d)) return true;
            } catch (RuntimeException e) {
                // a failing check only rules out this direction
                TrainFunctionality.LOG.info("[CTF] an attachment check threw for {} towards {}: {}", state, d, e.toString());
            }
        }
        return false;
    }

    /** Schedule an assembly at the built station a few ticks later. */
    public static void assembleSoon(ServerLevel level, BlockPos origin, ServerPlayer player) {
        // The world position of the station is stored, so the origin is no longer needed later.
        PENDING.add(new Pending(level, origin.offset(stationRel()), player.getUUID(), new int[]{0}));
    }

    // Drive mode: while on, every train is held under manual control at driveSpeed.
    private static boolean driving = false;
    private static double driveSpeed = 0;
    /**
     * The speed is stored as given, with no range check.
     */
    public static void setDrive(boolean on, double speed) { driving = on; driveSpeed = speed; }
    public static boolean isDriving() { return driving; }
    public static double driveSpeed() { return driveSpeed; }

    /** Per-level tick: hold the trains' speed while driving (overworld) and auto-assemble pending trains. */
    public static void tick(ServerLevel level) {
        // This is applied only in the overworld tick, once per server tick. It takes over every
        // train in the world, not only the one built here.
        if (level.dimension() == Level.OVERWORLD && driving) {
            for (Train train : Create.RAILWAYS.trains.values()) {
                train.manualTick = true;
                train.speed = driveSpeed;
            }
        }
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            // Each entry is handled only by the tick of its own level.
            if (p.level() != level) continue;
            p.age()[0]++;
            // The first attempt comes on the fifth tick of this level after scheduling.
            if (p.age()[0] < 5) continue; // wait a few ticks after the build
            var player = level.getServer().getPlayerList().getPlayer(p.owner());
            // Success is judged only by the global train count rising during this call.
            int before = Create.RAILWAYS.trains.size();
            // If the station block is gone, nothing is tried and the entry waits until the
            // give-up.
            if (level.getBlockEntity(p.stationPos()) instanceof StationBlockEntity station) station.assemble(p.owner());
            if (Create.RAILWAYS.trains.size() > before) {
                // An owner who is offline gets no message, but the entry is still removed.
                if (player != null) {
                    player.sendSystemMessage(Component
                            .literal("[CTF] Train assembled. It has an Functional Fob, so it becomes a sub-level by itself. Try /traindev drive 0.3"));
                }
                it.remove();
            } else if (p.age()[0] > 80) { // still no train: give up
                if (player != null) player.sendSystemMessage(Component
                        .literal("[CTF] Assembly did not work (see the log). Try /traindev setup again on flat ground."));
                it.remove();
            }
        }
    }

}
