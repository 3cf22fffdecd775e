// Stand-in for Minecraft: the callback told of a command's outcome (success flag and result value), written from this project's calls; not the real API.
package net.minecraft.commands;

@FunctionalInterface
public interface CommandResultCallback {
    void onResult(boolean success, int result);
}
