// Stand-in for Minecraft: a level's entity lookup, written from this project's calls; not the real API.
package net.minecraft.world.level.entity;

public interface LevelEntityGetter<T> {
    T get(int id);

    Iterable<T> getAll();
}
