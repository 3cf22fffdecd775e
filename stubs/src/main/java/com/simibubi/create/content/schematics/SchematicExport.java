// Stand-in for Create: writes a schematic file from a selection of the world, written from this project's calls; not the real API.
package com.simibubi.create.content.schematics;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class SchematicExport {
    private SchematicExport() {
    }

    public record SchematicExportResult(Path file, Path dir, String fileName, boolean overwritten, BlockPos origin,
                                        BlockPos bounds) {
    }

    /** Plain: writes nothing and reports no file. */
    public static SchematicExportResult saveSchematic(Path dir, String fileName, boolean overwrite, Level level,
                                                      BlockPos first, BlockPos second) {
        return null;
    }
}
