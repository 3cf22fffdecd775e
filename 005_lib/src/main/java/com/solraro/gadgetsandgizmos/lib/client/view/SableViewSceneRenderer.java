/*
 * Gives each perspective capture its own copies of sub-level render data, so a capture does not
 * draw through the world's own data. Scenes are keyed by capture key. Each scene holds an optional
 * dispatcher and one ShipCapture per sub-level, pairing the original data with its copy. While
 * capturing, the static hooks hand out the copies and the scene's dispatcher. Invalidations and
 * section updates from the world are recorded in every scene. prepare applies the recorded updates
 * and drops departed sub-levels, and release frees the scene entirely.
 */
package com.solraro.gadgetsandgizmos.lib.client.view;

import com.solraro.gadgetsandgizmos.lib.client.render.SectionUpdateQueue;
import com.solraro.gadgetsandgizmos.lib.discovery.SubLevelBlockEntityCollector;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderer;
import dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelRenderDispatcher;

import foundry.veil.api.client.render.VeilLevelPerspectiveRenderer;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

public final class SableViewSceneRenderer implements ViewSceneRenderer.Integration {
    /**
     * Keys are compared by reference, so two distinct key objects always get separate scenes even
     * if they are equal.
     */
    private static final Map<Object, Scene> SCENES = new IdentityHashMap<>();

    private static boolean isCapturing() {
        return ViewSceneRenderer.isCapturing();
    }

    /**
     * Creates the scene for the current capture key on first use. It is only called after
     * isCapturing has returned true.
     */
    private static Scene active() {
        return SCENES.computeIfAbsent(ViewSceneRenderer.captureKey(), key -> new Scene());
    }

    @Nullable
    public static SubLevelRenderDispatcher captureSubLevelDispatcher() {
        if (!isCapturing()) {
            return null;
        }
        if (active().dispatcher == null) {
            active().dispatcher = SubLevelRenderer.DEFAULT.create();
        }
        return active().dispatcher;
    }

    public static SubLevelRenderData subLevelData(ClientSubLevel subLevel, SubLevelRenderData original) {
        if (!isCapturing()) {
            return original;
        }

        ShipCapture ship = active().ships.get(subLevel);
        // The copy is rebuilt when none exists, when the world has swapped in a different original
        // object (checked by identity), or when it was marked invalid. The stale copy is closed
        // before the new one replaces it in the map.
        if (ship == null || ship.original != original || ship.invalid) {
            if (ship != null) {
                ship.data.close();
            }

            ship = new ShipCapture(original, SubLevelRenderDispatcher.get().createRenderData(subLevel));
            active().ships.put(subLevel, ship);
        }

        return ship.data;
    }

    /**
     * Only flags the copies. The actual rebuild waits for the next subLevelData call made during a
     * capture.
     */
    public static void invalidateSubLevel(ClientSubLevel subLevel) {
        if (SCENES.isEmpty()) {
            return;
        }

        for (Scene capture : SCENES.values()) {
            ShipCapture ship = capture.ships.get(subLevel);
            if (ship != null) {
                ship.invalid = true;
            }
        }
    }

    public static void updateSubLevelSection(SubLevelRenderData src, int x, int y, int z, boolean immediate) {
        if (SCENES.isEmpty()) {
            return;
        }

        for (Scene capture : SCENES.values()) {
            ShipCapture ship = capture.ships.get(src.getSubLevel());
            // Updates are queued only for copies built from this exact original. prepare later
            // replays them as dirty marks.
            if (ship != null && ship.original == src) {
                ship.sections.add(x, y, z, immediate);
            }
        }
    }

    @Override
    public boolean isRendering() {
        return VeilLevelPerspectiveRenderer.isRenderingPerspective();
    }

    @Override
    public boolean isPlotPosition(net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.core.BlockPos pos) {
        return SubLevelBlockEntityCollector.isSubLevelPlotPosition(level, pos);
    }

    @Override
    public void prepare(Object key) {
        // Queued section updates are drained into setDirty on each copy before the capture
        // renders. Then copies for sub-levels no longer in the level's container are closed and
        // removed. For example, a ship that despawned since the last capture loses its copy here.
        Scene scene = SCENES.computeIfAbsent(key, val -> new Scene());
        scene.ships.values().forEach(ship -> ship.sections.drain(ship.data::setDirty));
        java.util.List<ClientSubLevel> bodies = SubLevelContainer.getContainer(Minecraft.getInstance().level).getAllSubLevels();
        scene.ships.entrySet().removeIf(entry -> {
            if (bodies.contains(entry.getKey())) {
                return false;
            }

            entry.getValue().data.close();
            return true;
        });
    }

    @Override
    public void release(Object key) {
        // An unknown or already released key yields null and nothing happens, so repeated release
        // is harmless.
        Scene scene = SCENES.remove(key);
        if (scene == null) {
            return;
        }

        scene.ships.values().forEach(ship -> ship.data.close());
        if (scene.dispatcher != null) {
            scene.dispatcher.free();
        }
    }

    private static final class Scene {
        private SubLevelRenderDispatcher dispatcher;
        private final Map<ClientSubLevel, ShipCapture> ships = new LinkedHashMap<>();
    }

    private static final class ShipCapture {
        private final SubLevelRenderData original;
        private final SubLevelRenderData data;
        private final SectionUpdateQueue sections = new SectionUpdateQueue();
        private boolean invalid;

        private ShipCapture(SubLevelRenderData original, SubLevelRenderData data) {
            this.original = original;
            this.data = data;
        }
    }
}
