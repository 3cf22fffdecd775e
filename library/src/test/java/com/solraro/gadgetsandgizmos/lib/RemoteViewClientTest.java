/*
 * Joins a client-side Host once for all tests. It checks that the mod bus registers the camera key
 * mappings, and that GUI layer render events are cancelled while a remote view is active. hidden
 * posts a Pre render event on the NeoForge bus and reports whether a listener cancelled it. state
 * hands a state payload to its handler with a host context built from null. The second test relies
 * on the view being closed before it and on opening and closing it in that order.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.view.RemoteViewStatePayload;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;

import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client half of remote viewing as the client joins it: its key mappings and the HUD it hides. */
class RemoteViewClientTest {
    private static Host host;

    @BeforeAll
    static void join() throws Exception {
        // Static and run once, so both tests share one client host and its listeners.
        host = Host.join(Dist.CLIENT);
    }

    private static boolean hidden(ResourceLocation layer) {
        return NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(new GuiGraphics(), DeltaTracker.ONE, layer)).isCanceled();
    }

    private static void state(CompoundTag source, boolean active) {
        RemoteViewStatePayload.handle(new RemoteViewStatePayload(source, active), Host.from(null));
    }

    @Test
    void registersTheCameraKeys() {
        RegisterKeyMappingsEvent event = new RegisterKeyMappingsEvent();
        host.modBus.post(event);
        // Filtering on the camera prefix keeps other mods' mappings out; the order of the six
        // names is checked too.
        List<String> names = event.getMappings().stream().map(KeyMapping::getName).filter(name -> name.startsWith("key.gadgetsngizmos.camera.")).toList();
        assertEquals(List.of("exit", "flashlight", "raycast", "interact", "frame", "grid"),
                names.stream().map(name -> name.substring("key.gadgetsngizmos.camera.".length())).toList());
    }

    @Test
    void hidesTheItemBarsOnlyWhileARemoteViewIsOpen() {
        assertFalse(hidden(VanillaGuiLayers.HOTBAR));
        // A view reference tag sent with active true opens the view.
        state(new ViewReference(Level.OVERWORLD.location(), null, new BlockPos(0, 64, 0)).toTag(), true);
        assertTrue(hidden(VanillaGuiLayers.HOTBAR));
        assertTrue(hidden(VanillaGuiLayers.SELECTED_ITEM_NAME));
        // Only the item bars are hidden; the crosshair stays.
        assertFalse(hidden(VanillaGuiLayers.CROSSHAIR));
        // An empty tag with active false closes the view, and the bars render again.
        state(new CompoundTag(), false);
        assertFalse(hidden(VanillaGuiLayers.EXPERIENCE_BAR));
    }
}
