// Stand-in for NeoForge client: the model data of a level's block entities, written from this project's calls; not the real API.
package net.neoforged.neoforge.client.model.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;

public class ModelDataManager {
    private final Map<BlockPos, ModelData> data = new ConcurrentHashMap<>();

    /** The model data at the position (empty when none was set). */
    public ModelData getAt(BlockPos pos) {
        return data.getOrDefault(pos, ModelData.EMPTY);
    }

    public void set(BlockPos pos, ModelData value) {
        if (value == null) data.remove(pos); else data.put(pos.immutable(), value);
    }
}
