/*
 * Writes guided tutorials and their schematic bytes to disk as data-pack resource trees.
 * exportPack first round-trips the tutorial through JSON. It then creates a new randomly named
 * pack folder holding the tutorial, a pack.mcmeta and any schematics. exportSchematics instead
 * finds the data folder above an existing tutorial file and writes the schematics there. Every
 * schematic path goes through schematicFile and inside, which reject '..' and check that the
 * normalized path stays under its folder. schematicIds collects the ids that a tutorial's setups
 * reference, so a caller can gather the bytes to pass in.
 */
package com.solraro.gadgetsandgizmos.lib.tutorial;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Writes guided tutorials as individual pack-loadable JSON files. */
public final class TutorialExports {
    private TutorialExports() {}

    /** Creates a data-pack folder containing one tutorial at its original resource location. */
    public static Path exportPack(Path directory, ResourceLocation id, GuidedTutorial tutorial)
            throws IOException {
        return exportPack(directory, id, tutorial, Map.of());
    }

    /** Creates a data-pack folder containing one tutorial and its optional schematic files. */
    public static Path exportPack(
            Path directory, ResourceLocation id, GuidedTutorial tutorial,
            Map<ResourceLocation, byte[]> schematics) throws IOException {
        Objects.requireNonNull(id, "id");
        if (id.getPath().contains("..")) throw new IllegalArgumentException("Export path cannot contain '..'");
        // Round-tripping through toJson and fromJson before touching disk means anything fromJson
        // rejects fails before any directory is created, and the file receives the re-serialised
        // text.
        GuidedTutorial valid = GuidedTutorial.fromJson(tutorial.toJson());
        Path parent = directory.toAbsolutePath().normalize();
        // A fresh UUID folder per export gives each call its own pack, which the CREATE_NEW writes
        // below rely on.
        Path root = parent.resolve("tutorial-" + UUID.randomUUID()).normalize();
        Path file = root.resolve("data").resolve(id.getNamespace()).resolve("guided_tutorials")
                .resolve(id.getPath() + ".json").normalize();
        // Both paths are already normalized, so this catches any id whose resolved file still ends
        // up outside the pack root even without a literal '..'.
        if (!file.startsWith(root) || !root.startsWith(parent))
            throw new IllegalArgumentException("Export must remain inside its pack");
        Files.createDirectories(file.getParent());
        // CREATE_NEW makes the write fail if the file exists instead of overwriting it.
        Files.writeString(file, valid.toJson(), StandardOpenOption.CREATE_NEW);
        Files.writeString(
                root.resolve("pack.mcmeta"),
                "{\"pack\":{\"pack_format\":48,\"description\":\"Guided tutorial export\"}}",
                StandardOpenOption.CREATE_NEW);
        // A schematic id that fails schematicFile's checks throws here, after the tutorial JSON
        // and pack.mcmeta have already been written.
        for (Map.Entry<ResourceLocation, byte[]> entry : schematics.entrySet())
            write(schematicFile(root.resolve("data"), entry.getKey()), entry.getValue());
        return file;
    }

    /**
     * Returns, in step and setup order and without duplicates, the ids named by "schematic"
     * setups; a target that ResourceLocation.tryParse cannot parse gives null and is skipped.
     */
    public static Set<ResourceLocation> schematicIds(GuidedTutorial tutorial) {
        LinkedHashSet<ResourceLocation> res = new LinkedHashSet<>();
        for (GuidedTutorial.Step step : tutorial.steps())
            for (GuidedTutorial.Setup setup : step.setup()) {
                ResourceLocation id = setup.type().equals("schematic")
                        ? ResourceLocation.tryParse(setup.target().strip()) : null;
                if (id != null) res.add(id);
            }
        return res;
    }

    /** Exports files into the same guided_tutorial* resource tree as a selected tutorial file. */
    public static List<Path> exportSchematics(Path tutorialFile, Map<ResourceLocation, byte[]> schematics)
            throws IOException {
        Path target = tutorialFile.toAbsolutePath().normalize();
        Path data = null;
        // Walks up from the file's folder looking for "guided_tutorials" whose grandparent is
        // "data", e.g. /w/data/ns/guided_tutorials/sub/a.json gives /w/data; the condition keeps
        // two ancestors present so the getParent chain cannot be null.
        for (Path dir = target.getParent(); dir != null && dir.getParent() != null
                && dir.getParent().getParent() != null; dir = dir.getParent())
            if (dir.getFileName().toString().equals("guided_tutorials")
                    && dir.getParent().getParent().getFileName().toString().equals("data")) {
                data = dir.getParent().getParent();
                break;
            }
        ArrayList<Path> written = new ArrayList<>();
        for (Map.Entry<ResourceLocation, byte[]> entry : schematics.entrySet()) {
            // With no match, schematics go into a "data" folder beside the tutorial file.
            Path file = schematicFile(data != null ? data : target.getParent().resolve("data"), entry.getKey());
            write(file, entry.getValue());
            written.add(file);
        }
        return written;
    }

    public static Path schematicFile(Path data, ResourceLocation id) {
        // The empty namespace makes inside resolve straight under the folder, giving
        // data/<namespace>/guided_tutorial_schematics/<path>.nbt.
        return inside(data.resolve(id.getNamespace()).resolve("guided_tutorial_schematics"), "", id.getPath());
    }

    private static Path inside(Path folder, String namespace, String path) {
        // After the literal '..' rejection, the startsWith test on the normalized result catches
        // any other path that leaves root.
        if (path.contains("..")) throw new IllegalArgumentException("Schematic path cannot contain '..'");
        Path root = folder.toAbsolutePath().normalize();
        Path file = (namespace.isEmpty() ? root : root.resolve(namespace))
                .resolve(path + ".nbt").normalize();
        if (!file.startsWith(root)) throw new IllegalArgumentException("Schematic must remain inside its folder");
        return file;
    }

    private static void write(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        // Files.write with default options replaces an existing schematic, unlike the CREATE_NEW
        // tutorial writes.
        Files.write(file, bytes);
    }

    /** Validates and writes one tutorial JSON file, creating any missing parent directories. */
    public static Path exportFile(Path file, GuidedTutorial tutorial) throws IOException {
        // Uses the same validation round-trip as exportPack, but an existing file at the target is
        // overwritten.
        GuidedTutorial valid = GuidedTutorial.fromJson(tutorial.toJson());
        Path target = file.toAbsolutePath().normalize();
        if (target.getParent() != null) Files.createDirectories(target.getParent());
        Files.writeString(target, valid.toJson());
        return target;
    }
}
