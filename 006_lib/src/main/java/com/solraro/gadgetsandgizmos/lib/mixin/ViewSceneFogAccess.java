/*
 * Mixin accessor for FogRenderer's static fog colour and biome-fog transition state. It gives a
 * static getter and setter for each of six fields, so callers can save the values before rendering
 * elsewhere and put them back afterwards. Each body throws AssertionError because Mixin replaces
 * these static accessor bodies; reaching the throw means the mixin was not applied.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import net.minecraft.client.renderer.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read and restore Minecraft's static biome-fog state. */
@Mixin(FogRenderer.class)
public interface ViewSceneFogAccess {
    /**
     * The colour is stored as three separate channels, so a full save and restore needs all three
     * getters and setters.
     */
    @Accessor("fogRed") static float gadgetsngizmos$getRed() { throw new AssertionError(); }
    @Accessor("fogRed") static void gadgetsngizmos$setRed(float val) { throw new AssertionError(); }
    @Accessor("fogGreen") static float gadgetsngizmos$getGreen() { throw new AssertionError(); }
    @Accessor("fogGreen") static void gadgetsngizmos$setGreen(float val) { throw new AssertionError(); }
    @Accessor("fogBlue") static float gadgetsngizmos$getBlue() { throw new AssertionError(); }
    @Accessor("fogBlue") static void gadgetsngizmos$setBlue(float val) { throw new AssertionError(); }
    /**
     * The target and previous biome fog, together with the changed time, make up the fog
     * transition; restoring only the colour would leave a blend in progress out of step.
     */
    @Accessor("targetBiomeFog") static int gadgetsngizmos$getTarget() { throw new AssertionError(); }
    @Accessor("targetBiomeFog") static void gadgetsngizmos$setTarget(int val) { throw new AssertionError(); }
    @Accessor("previousBiomeFog") static int gadgetsngizmos$getPrevious() { throw new AssertionError(); }
    @Accessor("previousBiomeFog") static void gadgetsngizmos$setPrevious(int val) { throw new AssertionError(); }
    @Accessor("biomeChangedTime") static long gadgetsngizmos$getChangedTime() { throw new AssertionError(); }
    @Accessor("biomeChangedTime") static void gadgetsngizmos$setChangedTime(long val) { throw new AssertionError(); }
}
