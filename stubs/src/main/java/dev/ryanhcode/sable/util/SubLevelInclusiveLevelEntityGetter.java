// Stand-in for Sable: a level entity lookup that also finds entities inside sub-levels, written from this project's calls; not the real API.
package dev.ryanhcode.sable.util;

import java.util.function.Consumer;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.phys.AABB;

public interface SubLevelInclusiveLevelEntityGetter<T> extends LevelEntityGetter<T> {
    /** The plain box query, without looking into sub-levels. */
    void getIgnoringSubLevels(AABB area, Consumer<T> output);
}
