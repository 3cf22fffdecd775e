package com.solraro.gadgetsandgizmos.lib.client.render;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.world.entity.LivingEntity;

/**
 * The entity whose headwear a rendered entity shows. A rendered entity may stand in for another
 * (a copy drawn in a view scene, a preview): whoever draws such stand-ins registers a resolver,
 * and resolve asks the resolvers in registration order; the first non-null answer wins, else the
 * rendered entity is its own source.
 */
public final class HeadwearRenderSource {
    private static final List<Function<LivingEntity, LivingEntity>> RESOLVERS = new CopyOnWriteArrayList<>();

    private HeadwearRenderSource() {
    }

    public static void register(Function<LivingEntity, LivingEntity> resolver) {
        RESOLVERS.add(resolver);
    }

    public static LivingEntity resolve(LivingEntity rendered) {
        for (Function<LivingEntity, LivingEntity> resolver : RESOLVERS) {
            LivingEntity source = resolver.apply(rendered);
            if (source != null) return source;
        }
        return rendered;
    }
}
