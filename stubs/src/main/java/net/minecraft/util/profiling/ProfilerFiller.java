// Stand-in for Minecraft: the profiler (plain: records nothing), written from this project's calls; not the real API.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() { };

    default void push(String name) { }
    default void pop() { }
    default void popPush(String name) { }
}
