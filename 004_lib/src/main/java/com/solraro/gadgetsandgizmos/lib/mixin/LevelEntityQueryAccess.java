/*
 * An invoker accessor: casting a Level to this interface lets mod code call Level's getEntities
 * and get its LevelEntityGetter.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.LevelEntityGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Level.class)
public interface LevelEntityQueryAccess {
    @Invoker("getEntities")
    LevelEntityGetter<Entity> gadgetsngizmos$entityGetter();
}
