/*
 * Tests the schematic files of physics sub-levels. The tests encode a schematic of several bodies
 * to NBT, catalogue a folder of .nbt files into entries with format and provenance, and decode
 * with limits on the counts of bodies and blocks. They also resolve catalogue entries back to
 * files and check the process-wide stores of retained joints and construction flags. ship() builds
 * the shared fixture, a two-block root body and a one-block arm joined by a hinge. refused()
 * encodes that fixture, breaks one field and expects decode to throw.
 */
package com.solraro.gadgetsandgizmos.lib.physics.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sub-level schematics as files: the catalogue of a schematic folder, and the checks decoding makes. */
class SchematicArchiveTest {
    /**
     * The block lookup is filled once before any test and passed to every catalogue and decode
     * call.
     */
    private static HolderGetter<Block> blocks;
    /**
     * The ids change on every run, so the tests compare against these fields, not fixed values.
     */
    private static final UUID ROOT = UUID.randomUUID();
    private static final UUID ARM = UUID.randomUUID();

    @BeforeAll
    static void vanillaBlocks() {
        // Registers stone and the water cauldron only if they are absent, so running this setup
        // again does not register them twice.
        for (var entry : List.of(java.util.Map.entry("minecraft:stone", Blocks.STONE), java.util.Map.entry("minecraft:water_cauldron", Blocks.WATER_CAULDRON))) {
            if (!BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse(entry.getKey()))) Registry.register(BuiltInRegistries.BLOCK, entry.getKey(), entry.getValue());
        }
        blocks = BuiltInRegistries.BLOCK.asLookup();
    }

    private static SubLevelSchematic ship() {
        CompoundTag data = new CompoundTag();
        data.putString("id", "minecraft:chest");
        // Level 2 is a non-default state property, which the read-back check uses to confirm that
        // properties survive encoding.
        BlockState cauldron = Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 2);
        var root = new SubLevelSchematic.Body(ROOT, Vec3.ZERO, new Quaterniond(), new BlockPos(2, 1, 1), List.of(
                new SubLevelSchematic.Block(BlockPos.ZERO, Blocks.STONE.defaultBlockState(), data),
                new SubLevelSchematic.Block(new BlockPos(1, 0, 0), cauldron, new CompoundTag())));
        // The arm is turned a quarter turn about Y, and its decoded angle is compared to π/2.
        var arm = new SubLevelSchematic.Body(ARM, new Vec3(2.5, 0, 0), new Quaterniond().rotateY(Math.PI / 2), new BlockPos(1, 1, 1),
                List.of(new SubLevelSchematic.Block(BlockPos.ZERO, Blocks.STONE.defaultBlockState(), new CompoundTag())));
        var hinge = new SubLevelSchematic.Joint(ROOT, ARM, "hinge", new Vec3(2, 0.5, 0.5), new Vec3(0, 0.5, 0.5), new Quaterniond(),
                new Vec3(0, 1, 0), new Vec3(0, 1, 0));
        return new SubLevelSchematic(List.of(root, arm), List.of(hinge));
    }

    private static void write(Path file, CompoundTag tag) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes compressed NBT, the form of the schematic files the catalogue reads.
        NbtIo.writeCompressed(tag, out);
        Files.write(file, out.toByteArray());
    }

    @Test
    void theCatalogueListsTheSchematicsOfAFolderThatDecode(@TempDir Path folder) throws IOException {
        write(folder.resolve("ship.nbt"), SubLevelSchematicFiles.encode(ship()));
        CompoundTag drawn = SubLevelSchematicFiles.encode(ship());
        // Setting Format to "photomancy" makes the catalogue report the PHOTOMANCY format and
        // provenance for this file.
        drawn.putString("Format", "photomancy");
        write(folder.resolve("drawn.nbt"), drawn);
        // broken.nbt holds no NBT and notes.txt has a different extension, so neither shows up in
        // the catalogue.
        Files.writeString(folder.resolve("broken.nbt"), "not nbt");
        Files.writeString(folder.resolve("notes.txt"), "ignored");

        // The arguments are the folder, the id prefix, the block lookup, and limits of 4 bodies
        // and 100 blocks; drawn is listed before ship.
        List<SchematicCatalogue.Entry> entries = SchematicCatalogue.catalogue(folder, "test:", blocks, 4, 100);
        assertEquals(List.of("test:drawn", "test:ship"), entries.stream().map(entry -> entry.file().id()).toList());
        assertEquals(SubLevelSchematic.Format.PHOTOMANCY, entries.get(0).format());
        assertEquals(SchematicProvenance.PHOTOMANCY, entries.get(0).source());
        assertEquals(SubLevelSchematic.Format.NATIVE, entries.get(1).format());
        assertEquals(SchematicProvenance.UNKNOWN, entries.get(1).source());
        // Limits the file breaks keep it out.
        assertEquals(List.of(), SchematicCatalogue.catalogue(folder, "test:", blocks, 1, 100));
        // A folder that does not exist gives an empty list instead of an exception.
        assertEquals(List.of(), SchematicCatalogue.catalogue(folder.resolve("missing"), "test:", blocks, 4, 100));

        // What the catalogue found reads back whole.
        SubLevelSchematicFiles.Entry ship = entries.get(1).file();
        SubLevelSchematic read = SubLevelSchematicFiles.decode(blocks,
                SubLevelSchematicFiles.readTag(SubLevelSchematicFiles.read(folder, "test:", ship)), 4, 100);
        assertEquals(List.of(ROOT, ARM), read.bodies().stream().map(SubLevelSchematic.Body::id).toList());
        SubLevelSchematic.Body root = read.bodies().get(0);
        assertEquals(new BlockPos(2, 1, 1), root.size());
        assertEquals("minecraft:chest", root.blocks().get(0).data().getString("id"));
        assertEquals(2, root.blocks().get(1).state().getValue(LayeredCauldronBlock.LEVEL));
        assertEquals(new Vec3(2.5, 0, 0), read.bodies().get(1).corner());
        assertEquals(Math.PI / 2, read.bodies().get(1).orientation().angle(), 1.0E-9);
        assertEquals("hinge", read.joints().get(0).type());
        assertEquals(new Vec3(2, 0.5, 0.5), read.joints().get(0).firstAnchor());

        // Entries that are not plain files of this catalogue are refused.
        assertThrows(IllegalArgumentException.class, () -> SubLevelSchematicFiles.read(folder, "test:", new SubLevelSchematicFiles.Entry("../ship.nbt", "test:../ship")));
        assertThrows(IllegalArgumentException.class, () -> SubLevelSchematicFiles.read(folder, "other:", ship));
    }

    @Test
    void aSchematicWithAnUpperCaseExtensionIsListedToo(@TempDir Path folder) throws IOException {
        // The extension matches regardless of case and is removed from the id, so Raft.NBT becomes
        // test:Raft.
        write(folder.resolve("Raft.NBT"), SubLevelSchematicFiles.encode(ship()));
        List<SchematicCatalogue.Entry> entries = SchematicCatalogue.catalogue(folder, "test:", blocks, 4, 100);
        assertEquals(List.of("test:Raft"), entries.stream().map(entry -> entry.file().id()).toList());
    }

    private static void refused(Consumer<CompoundTag> change, int bodies, int blocksAllowed) {
        CompoundTag tag = SubLevelSchematicFiles.encode(ship());
        change.accept(tag);
        assertThrows(IllegalArgumentException.class, () -> SubLevelSchematicFiles.decode(blocks, tag, bodies, blocksAllowed));
    }

    @Test
    void decodingRefusesWhatBreaksTheLimitsOrDoesNotHoldTogether() {
        // The ship has 2 bodies and 3 blocks, so limits of 2 and 3 pass, and each limit one lower
        // fails in the next two lines.
        assertEquals(2, SubLevelSchematicFiles.decode(blocks, SubLevelSchematicFiles.encode(ship()), 2, 3).bodies().size());
        refused(tag -> { }, 1, 3);
        refused(tag -> { }, 2, 2);
        // A schematic with no bodies is refused.
        refused(tag -> tag.put("Bodies", new ListTag()), 2, 3);
        refused(tag -> tag.putString("Format", "blueprint"), 2, 3);
        // The root has a block at x=1, which a size of 1 by 1 by 1 cannot hold.
        refused(tag -> body(tag).putIntArray("Size", new int[] {1, 1, 1}), 2, 3);
        // A size of 600 along one axis is refused.
        refused(tag -> body(tag).putIntArray("Size", new int[] {2, 1, 600}), 2, 3);
        refused(tag -> body(tag).getList("Blocks", Tag.TAG_COMPOUND).getCompound(0).putInt("State", 7), 2, 3);
        // Giving the arm the root's id makes two bodies share an id.
        refused(tag -> tag.getList("Bodies", Tag.TAG_COMPOUND).getCompound(1).putUUID("Id", ROOT), 2, 3);
        // The joint's second body no longer refers to a body in the schematic.
        refused(tag -> tag.getList("Joints", Tag.TAG_COMPOUND).getCompound(0).putUUID("Second", UUID.randomUUID()), 2, 3);
        // A NaN component in the root's orientation is refused.
        refused(tag -> body(tag).getList("Orientation", Tag.TAG_DOUBLE).set(3, net.minecraft.nbt.DoubleTag.valueOf(Double.NaN)), 2, 3);
    }

    private static CompoundTag body(CompoundTag tag) {
        return tag.getList("Bodies", Tag.TAG_COMPOUND).getCompound(0);
    }

    @Test
    void retainedJointsAndConstructionStateFollowTheirBodies() {
        // The server sub-level has the ROOT id, so the stores keyed by that id apply to it.
        var body = new dev.ryanhcode.sable.sublevel.ServerSubLevel(new net.minecraft.server.MinecraftServer().overworld(), ROOT);
        var joint = new SubLevelSchematicJoints.Retained(ROOT, ARM, "weld", Vec3.ZERO, Vec3.ZERO, new Quaterniond(), new Vec3(0, 1, 0), new Vec3(0, 1, 0));
        SubLevelSchematicJoints.retain(joint);
        assertEquals(List.of(joint), SubLevelSchematicJoints.retained(body));
        // Forgetting the arm also drops the root-to-arm joint from the root's list, since the
        // joint refers to both bodies.
        SubLevelSchematicJoints.forget(ARM);
        assertEquals(List.of(), SubLevelSchematicJoints.retained(body));

        assertTrue(!SubLevelConstructionState.isBuilding(body));
        // The building flag is set by id and read through any body that has that id.
        SubLevelConstructionState.setBuilding(ROOT, true);
        assertTrue(SubLevelConstructionState.isBuilding(body));
        SubLevelConstructionState.setBuilding(ROOT, false);
        assertTrue(!SubLevelConstructionState.isBuilding(body));
    }
}
