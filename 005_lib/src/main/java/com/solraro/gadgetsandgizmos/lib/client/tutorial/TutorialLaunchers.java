/*
 * Registers tutorial launchers by id. find returns the first launcher whose supports accepts the
 * tutorial, so registration order decides between several matches, and it returns null when none
 * match. When TutorialRuntime is not active, each registration is also forwarded through
 * TutorialRuntimeBridge.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.google.gson.JsonObject;
import com.solraro.gadgetsandgizmos.lib.tutorial.GuidedTutorial;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialRuntime;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialRuntimeBridge;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public final class TutorialLaunchers
{
    private static final Map<ResourceLocation, Launcher> LAUNCHERS = new LinkedHashMap<>();
    private TutorialLaunchers() { }

    public static void register(ResourceLocation id, Launcher launcher)
    {
        if (LAUNCHERS.putIfAbsent(id, launcher) != null) throw new IllegalArgumentException("Duplicate tutorial launcher: " + id);
        // The local map is updated first, so a duplicate id throws before anything is forwarded.
        if (!TutorialRuntime.active()) TutorialRuntimeBridge.forwardLauncher(id, launcher, "gadgetsngizmos");
    }

    public static Launcher find(GuidedTutorial tutorial)
    {
        for (Launcher launcher : LAUNCHERS.values()) if (launcher.supports(tutorial)) return launcher;
        return null;
    }

    public interface Launcher
    {
        boolean supports(GuidedTutorial tutorial);
        /**
         * Builds the screen for a tutorial this launcher supports, using the given settings.
         */
        Screen create(GuidedTutorial tutorial, JsonObject settings);
    }
}
