// Stand-in for Create: file helpers, written from this project's calls; not the real API.
package com.simibubi.create.foundation.utility;

import java.nio.file.Files;
import java.nio.file.Path;

public final class FilesHelper {
    private FilesHelper() {
    }

    /** name.ext, or name_2.ext, name_3.ext... : the first that does not exist in the folder. */
    public static String findFirstValidFilename(String name, Path folder, String extension) {
        int index = 0;
        String candidate;
        do {
            candidate = name + (index == 0 ? "" : "_" + index) + "." + extension;
            index++;
        } while (Files.exists(folder.resolve(candidate)));
        return candidate;
    }
}
