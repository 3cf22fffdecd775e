// Stand-in for Create: where it keeps its files, written from this project's calls; not the real API.
package com.simibubi.create.foundation.utility;

import java.nio.file.Path;

public final class CreatePaths {
    public static final Path SCHEMATICS_DIR = Path.of("schematics");
    public static final Path UPLOADED_SCHEMATICS_DIR = SCHEMATICS_DIR.resolve("uploaded");

    private CreatePaths() {
    }
}
