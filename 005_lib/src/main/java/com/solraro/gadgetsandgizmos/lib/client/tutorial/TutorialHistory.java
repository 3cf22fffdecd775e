/*
 * Reads and updates a player's tutorial progress: the auto-start flag and per-tutorial seen,
 * state, complete, skip and forget records. When TutorialRuntime is active, calls go to a
 * TutorialHistoryStore backed by guided_tutorials.json under the config folder and scoped by
 * TutorialData.clientHistoryScope(). Otherwise each call is forwarded to
 * TutorialClientRuntime.history as an action name plus arguments.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialData;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialHistoryStore;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialRuntime;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

public final class TutorialHistory
{
    /**
     * Built at class load, but only used while TutorialRuntime is active.
     */
    private static final TutorialHistoryStore STORE = new TutorialHistoryStore(
            FMLPaths.CONFIGDIR.get().resolve("gadgetsngizmos").resolve("guided_tutorials.json"));
    private TutorialHistory() { }

    /**
     * With an active runtime, this is true once a client history scope exists. That scope is what
     * the other methods pass to the store.
     */
    public static boolean ready()
    {
        // The forwarded result comes back untyped and is cast, so the handler must return a
        // Boolean for this action name.
        if (!TutorialRuntime.active()) return (Boolean) TutorialClientRuntime.history("ready");
        return TutorialData.clientHistoryScope() != null;
    }

    public static boolean autoStart()
    {
        if (!TutorialRuntime.active()) return (Boolean) TutorialClientRuntime.history("autoStart");
        return STORE.autoStart();
    }

    public static void autoStart(boolean value)
    {
        if (!TutorialRuntime.active()) TutorialClientRuntime.history("autoStart", value);
        else STORE.autoStart(value);
    }

    /**
     * The revision goes with the id, so a record of seeing one revision of a tutorial can differ
     * from another.
     */
    public static boolean seen(ResourceLocation id, int revision)
    {
        if (!TutorialRuntime.active()) return (Boolean) TutorialClientRuntime.history("seen", id, revision);
        return STORE.seen(TutorialData.clientHistoryScope(), id, revision);
    }

    public static String state(ResourceLocation id)
    {
        // Cast to String, so the forwarded "state" action must return a String.
        if (!TutorialRuntime.active()) return (String) TutorialClientRuntime.history("state", id);
        return STORE.state(TutorialData.clientHistoryScope(), id);
    }

    public static void complete(ResourceLocation id, int revision)
    {
        if (!TutorialRuntime.active()) TutorialClientRuntime.history("complete", id, revision);
        else STORE.complete(TutorialData.clientHistoryScope(), id, revision);
    }

    public static void skip(ResourceLocation id, int revision)
    {
        if (!TutorialRuntime.active()) TutorialClientRuntime.history("skip", id, revision);
        else STORE.skip(TutorialData.clientHistoryScope(), id, revision);
    }

    public static void forget(ResourceLocation id)
    {
        if (!TutorialRuntime.active()) TutorialClientRuntime.history("forget", id);
        else STORE.forget(TutorialData.clientHistoryScope(), id);
    }

    public static void forgetAll()
    {
        if (!TutorialRuntime.active()) TutorialClientRuntime.history("forgetAll");
        else STORE.forgetAll(TutorialData.clientHistoryScope());
    }
}
