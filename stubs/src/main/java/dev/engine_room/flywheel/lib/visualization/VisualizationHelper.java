// Stand-in for Flywheel: helpers over the visual manager and visualizer registry, written from this project's calls; not the real API.
package dev.engine_room.flywheel.lib.visualization;

import dev.engine_room.flywheel.api.visual.Effect;
import dev.engine_room.flywheel.api.visualization.BlockEntityVisualizer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class VisualizationHelper {
    private static final Map<BlockEntityType<?>, BlockEntityVisualizer<?>> VISUALIZERS = new ConcurrentHashMap<>();
    private static final Set<Effect> EFFECTS = ConcurrentHashMap.newKeySet();

    private VisualizationHelper() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> BlockEntityVisualizer<T> getVisualizer(T blockEntity) {
        return (BlockEntityVisualizer<T>) VISUALIZERS.get(blockEntity.getType());
    }

    /** Whether the block entity has a visualizer. */
    public static boolean canVisualize(BlockEntity blockEntity) {
        return getVisualizer(blockEntity) != null;
    }

    /** Whether its visualizer draws it in place of its normal renderer. */
    public static <T extends BlockEntity> boolean skipVanillaRender(T blockEntity) {
        BlockEntityVisualizer<T> visualizer = getVisualizer(blockEntity);
        return visualizer != null && visualizer.skipVanillaRender(blockEntity);
    }

    public static void queueAdd(Effect effect) {
        EFFECTS.add(effect);
    }

    public static void queueRemove(Effect effect) {
        EFFECTS.remove(effect);
    }

    /** The effects queued (for the host and tests). */
    public static Set<Effect> effects() {
        return EFFECTS;
    }
}
