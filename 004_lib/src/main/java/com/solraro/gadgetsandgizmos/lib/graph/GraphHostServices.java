/*
 * Keys of the services a host (a block entity running a graph) offers to node executors through
 * GraphExecutionContext.service.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.time.TimeSource;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class GraphHostServices {
    /** Whether the host allows command nodes to run commands. */
    public static final GraphServiceKey<CommandExecutionPolicy> COMMAND_EXECUTION = key("command_execution", CommandExecutionPolicy.class);
    /** The block entity running the graph. */
    public static final GraphServiceKey<BlockEntity> BLOCK_ENTITY = key("block_entity", BlockEntity.class);
    /** The targets the host can address. */
    public static final GraphServiceKey<GraphTargetSource> TARGETS = key("targets", GraphTargetSource.class);
    /** The world and real clocks. */
    public static final GraphServiceKey<TimeSource> TIME = key("time", TimeSource.class);
    /** The level the host is in. */
    public static final GraphServiceKey<Level> LEVEL = key("level", Level.class);

    private GraphHostServices() {
    }

    private static <T> GraphServiceKey<T> key(String path, Class<T> type) {
        return new GraphServiceKey<>(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", path), type);
    }
}
