/*
 * Lists, reads, parses, checks and writes sub-level schematics stored as compressed NBT files in
 * one directory. A caller lists files with catalogue, loads one with read, inflates it with
 * readTag, then turns the tag into a SubLevelSchematic with decode. encode goes the other way and
 * produces a tag that decode accepts. Caps apply at each stage: file bytes in read, inflated bytes
 * in readTag, and bodies, blocks and edge lengths in decode. The class holds no state and every
 * method is static.
 */
package com.solraro.gadgetsandgizmos.lib.physics.archive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;

/**
 * Schematic files: a directory of gzip-compressed NBT files ending in ".nbt", each the tag form
 * of a SubLevelSchematic:
 * <pre>
 * Format  optional text: native (default), photomancy or toolgun
 * Bodies  list of {Id: uuid, Corner: [x, y, z], Orientation: [x, y, z, w], Size: [x, y, z],
 *                  Palette: list of block states, Blocks: list of {Pos: [x, y, z], State: palette index, Data?: compound}}
 * Joints  list of {First, Second: body ids, Type, FirstAnchor, SecondAnchor: [x, y, z], Orientation: [x, y, z, w],
 *                  FirstAxis, SecondAxis: [x, y, z]}
 * </pre>
 * decode checks the tag against the caller's limits and throws IllegalArgumentException on any
 * fault, so a schematic it returns is whole.
 */
public final class SubLevelSchematicFiles {
    public static final String EXTENSION = ".nbt";
    /** Largest file read, in bytes. */
    public static final long MAX_FILE_BYTES = 16L << 20;
    /** Largest tag a file inflates to, in bytes. */
    public static final long MAX_TAG_BYTES = 128L << 20;
    /** Largest body edge, in blocks. */
    public static final int MAX_SIZE = 512;

    /** A schematic file of a directory: its file name and its id (the prefix, then the name without extension). */
    public record Entry(String name, String id) {}

    private SubLevelSchematicFiles() {
    }

    /** The schematic files directly in the directory, by name; none when it does not exist. */
    public static List<Entry> catalogue(Path directory, String idPrefix) throws IOException {
        // A missing path, or a path that is a file, yields an empty list rather than an exception.
        if (!Files.isDirectory(directory)) return List.of();
        List<Entry> entries = new ArrayList<>();
        // try-with-resources closes the directory listing. Names are sorted so the catalogue order
        // does not depend on the file system.
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : files.sorted().toList()) {
                String name = file.getFileName().toString();
                // The extension test ignores case. The length test drops a file named only ".nbt",
                // which would otherwise get an id equal to the bare prefix.
                if (Files.isRegularFile(file) && name.toLowerCase(Locale.ROOT).endsWith(EXTENSION) && name.length() > EXTENSION.length()) {
                    // The id strips the last four characters whatever their case: "Crane.NBT"
                    // under prefix "shop:" becomes id "shop:Crane".
                    entries.add(new Entry(name, idPrefix + name.substring(0, name.length() - EXTENSION.length())));
                }
            }
        }
        return List.copyOf(entries);
    }

    /**
     * The bytes of a catalogued file. Refuses an entry that is not a plain file name of this
     * directory under this prefix, and files over MAX_FILE_BYTES.
     */
    public static byte[] read(Path directory, String idPrefix, Entry entry) throws IOException {
        String name = entry.name();
        // The entry must be one that catalogue could have produced. It may hold no path separator,
        // so resolve stays inside the directory, and its id must match the name under this prefix.
        // The extension test runs before the substring, so the substring never gets a negative
        // end.
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..") || !name.toLowerCase(Locale.ROOT).endsWith(EXTENSION)
                || !entry.id().equals(idPrefix + name.substring(0, name.length() - EXTENSION.length()))) {
            throw new IllegalArgumentException("Not a schematic file of this catalogue: " + name);
        }
        Path file = directory.resolve(name);
        // A directory or a missing file of that name fails here, before its size is read.
        if (!Files.isRegularFile(file)) throw new NoSuchFileException(file.toString());
        // The size is checked before any bytes are loaded, so an oversized file is never read into
        // memory.
        if (Files.size(file) > MAX_FILE_BYTES) throw new IOException("Schematic file is too large: " + name);
        return Files.readAllBytes(file);
    }

    /** Parses gzip-compressed NBT of at most MAX_TAG_BYTES once inflated. */
    public static CompoundTag readTag(byte[] data) throws IOException {
        // The accounter bounds the inflated tag at MAX_TAG_BYTES (128 MiB), since a file under
        // MAX_FILE_BYTES (16 MiB) can expand much further.
        return NbtIo.readCompressed(new ByteArrayInputStream(data), NbtAccounter.create(MAX_TAG_BYTES));
    }

    public static SubLevelSchematic decode(HolderGetter<Block> blocks, CompoundTag tag, int maximumBodies, int maximumBlocks) {
        // Both limits must be at least one, because a schematic always needs one body.
        if (blocks == null || tag == null || maximumBodies < 1 || maximumBlocks < 1) {
            throw new IllegalArgumentException("Invalid schematic decode limits");
        }
        SubLevelSchematic.Format format = format(tag.getString("Format"));
        // getList gives an empty list when Bodies is absent or holds non-compounds, which the next
        // check rejects.
        ListTag bodyTags = tag.getList("Bodies", Tag.TAG_COMPOUND);
        if (bodyTags.isEmpty()) throw new IllegalArgumentException("Schematic has no bodies");
        if (bodyTags.size() > maximumBodies) throw new IllegalArgumentException("Schematic exceeds the body limit");
        List<SubLevelSchematic.Body> bodies = new ArrayList<>();
        Set<UUID> ids = new HashSet<>();
        int count = 0;
        for (int i = 0; i < bodyTags.size(); i++) {
            CompoundTag body = bodyTags.getCompound(i);
            // The set catches repeated ids here and later lets each joint be checked against the
            // bodies present.
            if (!body.hasUUID("Id") || !ids.add(body.getUUID("Id"))) throw new IllegalArgumentException("Schematic body id is missing or repeated");
            BlockPos size = pos(body, "Size");
            // Each edge must be 1 to MAX_SIZE, which also bounds every block position checked
            // below.
            if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1 || size.getX() > MAX_SIZE || size.getY() > MAX_SIZE || size.getZ() > MAX_SIZE) {
                throw new IllegalArgumentException("Schematic body size is out of range");
            }
            ListTag palette = body.getList("Palette", Tag.TAG_COMPOUND);
            List<BlockState> states = new ArrayList<>();
            for (int p = 0; p < palette.size(); p++) states.add(NbtUtils.readBlockState(blocks, palette.getCompound(p)));
            ListTag blockTags = body.getList("Blocks", Tag.TAG_COMPOUND);
            // count is a running total across bodies, so maximumBlocks caps the whole schematic.
            // With a limit of 1000, bodies of 600 and 500 blocks fail at the second body, before
            // its blocks are built.
            count += blockTags.size();
            if (count > maximumBlocks) throw new IllegalArgumentException("Schematic exceeds the block limit");
            List<SubLevelSchematic.Block> bodyBlocks = new ArrayList<>();
            for (int b = 0; b < blockTags.size(); b++) {
                CompoundTag block = blockTags.getCompound(b);
                BlockPos pos = pos(block, "Pos");
                // An absent State reads as 0, so such a block still needs a non-empty palette.
                int state = block.getInt("State");
                // Positions are relative to the body's minimum corner, so each coordinate must lie
                // from 0 to size minus one.
                if (pos.getX() < 0 || pos.getY() < 0 || pos.getZ() < 0 || pos.getX() >= size.getX() || pos.getY() >= size.getY() || pos.getZ() >= size.getZ()) {
                    throw new IllegalArgumentException("Schematic block lies outside its body");
                }
                if (state < 0 || state >= states.size()) throw new IllegalArgumentException("Schematic block names no palette entry");
                // An absent Data reads as an empty compound. The copy keeps the schematic from
                // sharing tags with the input.
                bodyBlocks.add(new SubLevelSchematic.Block(pos, states.get(state), block.getCompound("Data").copy()));
            }
            double[] q = doubles(body, "Orientation", 4);
            Quaterniond orientation = new Quaterniond(q[0], q[1], q[2], q[3]);
            // The negated comparison would also reject NaN. Since doubles already refuses
            // non-finite values, this check catches a zero or near-zero quaternion, which cannot
            // be normalized.
            if (!(orientation.lengthSquared() > 1.0E-12)) throw new IllegalArgumentException("Schematic body orientation is degenerate");
            // normalize works in place, so (0, 0, 0, 2) is stored as (0, 0, 0, 1). Every body
            // takes the schematic's single format as its import frame.
            bodies.add(new SubLevelSchematic.Body(body.getUUID("Id"), vec(body, "Corner"), orientation.normalize(), size, bodyBlocks,
                    new SubLevelSchematic.ImportFrame(format)));
        }
        List<SubLevelSchematic.Joint> joints = new ArrayList<>();
        ListTag jointTags = tag.getList("Joints", Tag.TAG_COMPOUND);
        for (int i = 0; i < jointTags.size(); i++) {
            CompoundTag joint = jointTags.getCompound(i);
            // Joints are read after all bodies, so both of a joint's ids can be checked against
            // the full id set.
            if (!joint.hasUUID("First") || !joint.hasUUID("Second") || !ids.contains(joint.getUUID("First")) || !ids.contains(joint.getUUID("Second"))) {
                throw new IllegalArgumentException("Schematic joint names a body it does not hold");
            }
            // The joint orientation is only checked for count and finiteness; unlike a body's, it
            // is stored as read.
            double[] q = doubles(joint, "Orientation", 4);
            joints.add(new SubLevelSchematic.Joint(joint.getUUID("First"), joint.getUUID("Second"), joint.getString("Type"),
                    vec(joint, "FirstAnchor"), vec(joint, "SecondAnchor"), new Quaterniond(q[0], q[1], q[2], q[3]),
                    vec(joint, "FirstAxis"), vec(joint, "SecondAxis")));
        }
        return new SubLevelSchematic(bodies, joints);
    }

    /** The tag form decode reads, in the native format. */
    public static CompoundTag encode(SubLevelSchematic schematic) {
        CompoundTag tag = new CompoundTag();
        ListTag bodies = new ListTag();
        for (SubLevelSchematic.Body body : schematic.bodies()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", body.id());
            entry.put("Corner", doubles(body.corner().x, body.corner().y, body.corner().z));
            Quaterniond o = body.orientation();
            entry.put("Orientation", doubles(o.x, o.y, o.z, o.w));
            entry.put("Size", pos(body.size()));
            // indices maps each distinct state to its palette slot in first-seen order. For
            // example, blocks of stone, dirt, stone give the palette [stone, dirt] and State
            // values 0, 1, 0.
            Map<BlockState, Integer> indices = new HashMap<>();
            ListTag palette = new ListTag();
            ListTag blocks = new ListTag();
            for (SubLevelSchematic.Block block : body.blocks()) {
                int index = indices.computeIfAbsent(block.state(), state -> {
                    palette.add(NbtUtils.writeBlockState(state));
                    return palette.size() - 1;
                });
                CompoundTag blockTag = new CompoundTag();
                blockTag.put("Pos", pos(block.pos()));
                blockTag.putInt("State", index);
                // Empty data is left out; decode reads the absence back as an empty compound.
                if (!block.data().isEmpty()) blockTag.put("Data", block.data().copy());
                blocks.add(blockTag);
            }
            entry.put("Palette", palette);
            entry.put("Blocks", blocks);
            bodies.add(entry);
        }
        tag.put("Bodies", bodies);
        ListTag joints = new ListTag();
        for (SubLevelSchematic.Joint joint : schematic.joints()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("First", joint.first());
            entry.putUUID("Second", joint.second());
            entry.putString("Type", joint.type());
            entry.put("FirstAnchor", doubles(joint.firstAnchor().x, joint.firstAnchor().y, joint.firstAnchor().z));
            entry.put("SecondAnchor", doubles(joint.secondAnchor().x, joint.secondAnchor().y, joint.secondAnchor().z));
            entry.put("Orientation", doubles(joint.orientation().x(), joint.orientation().y(), joint.orientation().z(), joint.orientation().w()));
            entry.put("FirstAxis", doubles(joint.firstAxis().x, joint.firstAxis().y, joint.firstAxis().z));
            entry.put("SecondAxis", doubles(joint.secondAxis().x, joint.secondAxis().y, joint.secondAxis().z));
            joints.add(entry);
        }
        tag.put("Joints", joints);
        // No Format key is written, so decode gives every body the native frame, whatever frame it
        // had before.
        return tag;
    }

    private static SubLevelSchematic.Format format(String name) {
        // An empty name, which is what a missing Format key reads as, means native.
        if (name.isEmpty()) return SubLevelSchematic.Format.NATIVE;
        try {
            // Names match whatever their case, so "toolgun" and "TOOLGUN" give the same format.
            return SubLevelSchematic.Format.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            throw new IllegalArgumentException("Unknown schematic format: " + name);
        }
    }

    private static BlockPos pos(CompoundTag tag, String key) {
        // A missing key, or a tag of another type, reads as an empty array, which fails the length
        // check.
        int[] values = tag.getIntArray(key);
        if (values.length != 3) throw new IllegalArgumentException("Schematic " + key + " needs three integers");
        return new BlockPos(values[0], values[1], values[2]);
    }

    private static Vec3 vec(CompoundTag tag, String key) {
        double[] values = doubles(tag, key, 3);
        return new Vec3(values[0], values[1], values[2]);
    }

    private static double[] doubles(CompoundTag tag, String key, int count) {
        // Only a list of double tags passes. A missing key, or a list of floats or ints, reads as
        // an empty list and fails the count check.
        ListTag list = tag.getList(key, Tag.TAG_DOUBLE);
        if (list.size() != count) throw new IllegalArgumentException("Schematic " + key + " needs " + count + " numbers");
        double[] values = new double[count];
        for (int i = 0; i < count; i++) {
            values[i] = list.getDouble(i);
            // Infinite and NaN values are refused, so every vector and quaternion that decode
            // builds is finite.
            if (!Double.isFinite(values[i])) throw new IllegalArgumentException("Schematic " + key + " is not finite");
        }
        return values;
    }

    /**
     * The write side of doubles(tag, key, count). decode expects exactly three entries for vectors
     * and four for orientations.
     */
    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double value : values) list.add(DoubleTag.valueOf(value));
        return list;
    }

    private static IntArrayTag pos(BlockPos pos) {
        return new IntArrayTag(new int[] {pos.getX(), pos.getY(), pos.getZ()});
    }
}
