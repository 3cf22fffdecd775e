/*
 * Implemented by screens that tutorials can run on. Only tutorialScreenId is required, and every
 * other method defaults to "not supported" by returning null, an empty collection, false, -1 or
 * doing nothing. TutorialDemo uses tutorialDemoKeys, tutorialChoices("demo", key) and
 * applyTutorialDemo.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solraro.gadgetsandgizmos.lib.tutorial.GuidedTutorial;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialSchematic;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public interface TutorialHost
{
    ResourceLocation tutorialScreenId();

    default ResourceLocation tutorialBlockId() {return null;}

    /**
     * By default the screen answers only to its single id.
     */
    default Set<ResourceLocation> tutorialScreenIds() {return Set.of(tutorialScreenId());}

    default Screen createTutorialSandbox(JsonObject settings) {return null;}

    default Map<String, TutorialRegion> tutorialTargets()
    {
        return Map.of();
    }

    default List<String> tutorialActionTypes()
    {
        return List.of();
    }

    default boolean testTutorialAction(GuidedTutorial.Requirement action)
    {
        return false;
    }

    default JsonObject captureTutorialState() { return null; }

    default void restoreTutorialState(JsonObject state) { }

    default List<String> tutorialSetupTypes() { return List.of(); }

    default boolean applyTutorialSetup(GuidedTutorial.Setup setup) { return false; }

    default List<TutorialChoice> tutorialChoices(String field, String type) { return List.of(); }

    /**
     * Ignores the target and falls back to the two-argument form, so a host overrides this only
     * when its choices depend on the target.
     */
    default List<TutorialChoice> tutorialChoices(String field, String type, String target) { return tutorialChoices(field, type); }

    default String tutorialHelp(String field, String type) { return ""; }

    default List<String> tutorialDemoKeys() { return List.of(); }

    /**
     * Returning false means the key was not handled, and TutorialDemo counts a failure unless a
     * provider handles it.
     */
    default boolean applyTutorialDemo(String key, JsonArray entries) { return false; }

    default Map<String, String> tutorialTextFields() { return Map.of(); }

    default List<TutorialChoice> tutorialCounters() { return List.of(); }

    /**
     * -1 means this host knows no counter by that name.
     */
    default int tutorialCount(String name) { return -1; }

    default List<TutorialChoice> tutorialSchematicRenderers() { return List.of(); }

    default boolean applyTutorialSchematic(TutorialSchematic schematic, String renderer) { return false; }

    default void tutorialSuspended() {}

    default void tutorialResumed() {}
}
