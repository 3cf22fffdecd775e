/*
 * Opens a native save dialog without blocking the game. The blocking dialog call runs on its own
 * daemon thread, and the chosen path is then delivered to the callback on the client thread. The
 * callback receives null when the user cancels or the dialog fails.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/// Asynchronous native desktop dialogs.
public final class FileDialogs {
    private FileDialogs() {}

    /// Opens a native save dialog and delivers the selected path on the game thread.
    public static void save(
            String title,
            Path suggested,
            String pattern,
            String description,
            Consumer<Path> chosen
    ) {
        // The dialog call blocks until the user responds, so it runs away from the render loop; as
        // a daemon thread it does not keep the game process alive on exit.
        var thread = new Thread(() -> {
            String result = null;
            // The filter pattern is allocated on this stack frame, which is released when the try
            // block ends, after the dialog call has returned.
            try (var stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8(pattern)).flip();
                result = TinyFileDialogs.tinyfd_saveFileDialog(
                        title,
                        suggested.toAbsolutePath().toString(),
                        filters,
                        description
                );
            } catch (Throwable error) {
                LogUtils.getLogger().warn("Could not open the save dialog", error);
            }
            var selected = result == null || result.isBlank() ? null : Path.of(result);
            // The callback runs exactly once on the game thread, with a path or with null.
            Minecraft.getInstance().execute(() -> chosen.accept(selected));
        }, "Gadgets & Gizmos file dialog");
        thread.setDaemon(true);
        thread.start();
    }
}
