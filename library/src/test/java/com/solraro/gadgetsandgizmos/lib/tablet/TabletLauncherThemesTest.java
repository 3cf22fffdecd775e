/*
 * Feeds an in-memory set of resources to the reload listener that TabletLauncherThemes adds on
 * AddReloadListenerEvent, checks which launcher themes it finds, and checks that
 * ServerStoppedEvent empties the list again. The themes are read statically, so they outlive one
 * test unless the stop event clears them. A second test records app launches in an in-memory
 * TabletStorage and ranks apps with TabletAppUsage.
 */
package com.solraro.gadgetsandgizmos.lib.tablet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solraro.gadgetsandgizmos.lib.Host;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import org.junit.jupiter.api.Test;

/** Launcher themes found on data reload, and app launch counts kept per tablet. */
class TabletLauncherThemesTest {
    @Test
    void themesComeFromDataReloadsAndGoAtServerStop() {
        // A LinkedHashMap keeps the resources in insertion order as the manager lists them.
        Map<ResourceLocation, Resource> files = new LinkedHashMap<>();
        // A launcher_*.png directly under the screens folder becomes a theme whose title comes
        // from the rest of its name: deep_sea gives "Deep Sea".
        files.put(ResourceLocation.parse("pack:textures/gui/apps/screens/launcher_deep_sea.png"), Host.text(""));
        // A png one folder deeper produces no theme, as the expected titles show.
        files.put(ResourceLocation.parse("pack:textures/gui/apps/screens/launcher_x/no.png"), Host.text(""));
        // A JSON theme names its texture and title; the padded " Sunset " comes out trimmed.
        files.put(ResourceLocation.parse("pack:tablet/launcher_themes/sunset.json"),
                Host.text("{\"texture\": \"pack:textures/gui/apps/screens/launcher_sunset.png\", \"title\": \" Sunset \"}"));
        // A texture outside the launcher screens folder gives no theme, so bad.json is dropped.
        files.put(ResourceLocation.parse("pack:tablet/launcher_themes/bad.json"), Host.text("{\"texture\": \"pack:textures/other.png\"}"));
        ResourceManager manager = Host.resources(files);
        // The class subscribes on the game bus, as the host binds it.
        IEventBus game = BusBuilder.builder().build();
        // Registering the class binds its static subscribers, the way the host does.
        game.register(TabletLauncherThemes.class);
        AddReloadListenerEvent reload = new AddReloadListenerEvent(RegistryAccess.EMPTY);
        game.post(reload);
        assertEquals(1, reload.getListeners().size());
        ((ResourceManagerReloadListener) reload.getListeners().getFirst()).onResourceManagerReload(manager);
        assertEquals(List.of("Deep Sea", "Sunset"), TabletLauncherThemes.dataPackThemes().stream().map(TabletLauncherThemes.Theme::title).toList());
        TabletLauncherThemes.Theme theme = TabletLauncherThemes.dataPackThemes().getLast();
        // A theme survives a round trip through its tag form unchanged.
        assertEquals(theme, TabletLauncherThemes.Theme.fromTag(theme.toTag()));

        // Stopping the server empties the static theme list, so no theme reaches the next server
        // or test.
        game.post(new ServerStoppedEvent(new MinecraftServer()));
        assertEquals(List.of(), TabletLauncherThemes.dataPackThemes());
    }

    @Test
    void launchCountsOrderTheMostUsedApps() {
        TabletStorage storage = TabletStorage.inMemory();
        UUID tablet = UUID.randomUUID();
        // Three apps a, b and c in the "test" namespace, alike except for id and name.
        List<TabletAppDefinition> apps = List.of("a", "b", "c").stream().map(name -> new TabletAppDefinition(
                ResourceLocation.fromNamespaceAndPath("test", name), Component.literal(name), Component.empty(),
                ResourceLocation.fromNamespaceAndPath("test", "icon"), 0x123456, List.of())).toList();
        // Launches are c twice and b once; a is never launched.
        TabletAppUsage.recordLaunch(storage, tablet, apps.get(2).id());
        TabletAppUsage.recordLaunch(storage, tablet, apps.get(2).id());
        TabletAppUsage.recordLaunch(storage, tablet, apps.get(1).id());
        CompoundTag data = storage.tablet(tablet);
        // With a limit of 2 the order is by launch count, c then b, so the unlaunched a is cut
        // off.
        assertEquals(List.of(apps.get(2), apps.get(1)), TabletAppUsage.mostUsed(apps, data, 2));
        // A negative limit gives an empty list rather than an error.
        assertEquals(List.of(), TabletAppUsage.mostUsed(apps, data, -1));
        // The tag the updater returns is what gets stored for that app, so the note can be read
        // back.
        storage.updateApp(tablet, apps.getFirst().id(), app -> {
            app.putString("Note", "kept");
            return app;
        });
        assertEquals("kept", storage.app(tablet, apps.getFirst().id()).getString("Note"));
        // Counts sit under "AppUsage", keyed by the full app id, here "test:c" with 2.
        assertEquals(2L, storage.tablet(tablet).getCompound("AppUsage").getLong("test:c"));
    }
}
