/*
 * Exposes a block entity's world survey to scripts as read-only methods, each resolving its target
 * through requireTarget when called, so values reflect the survey at that moment.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.hologram.WorldSurveyProvider;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class WorldSurveyPeripheral<T extends BlockEntity & WorldSurveyProvider>
        extends ScriptBlockPeripheral<T> {
    public WorldSurveyPeripheral(T target) {
        super(target, "world_hologram_projector");
    }

    @Override
    public void bindMethods(ScriptMethods methods) {
        methods.bind("getData", args -> new Object[]{requireTarget().surveyData()});
        methods.bind("getHeightmap", args -> new Object[]{requireTarget().survey().heightmap()});
        methods.bind("getBlockmap", args -> new Object[]{requireTarget().survey().blockmap()});
        methods.bind("getEntities", args -> new Object[]{requireTarget().survey().entityMap()});
        methods.bind("getSublevels", args -> new Object[]{requireTarget().survey().sublevelMap()});
        // Alias of getSublevels under a second spelling of the name.
        methods.bind("getSubLevels", args -> new Object[]{requireTarget().survey().sublevelMap()});
        methods.bind("getChunkData", args -> {
            // Requires two finite numbers; intValue truncates toward zero, so x 3.9 and z -1.5
            // query chunk 3, -1.
            if (!(args.size() >= 2) || !(args.get(0) instanceof Number x)
                    || !(args.get(1) instanceof Number z)
                    || !Double.isFinite(x.doubleValue()) || !Double.isFinite(z.doubleValue())) {
                throw new ScriptException("Expected chunk x and z");
            }
            return new Object[]{requireTarget().survey().chunkData(x.intValue(), z.intValue())};
        });
    }
}
