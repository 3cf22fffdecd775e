/*
 * Joins the library once on the client dist and keeps the Host. Most tests post a registration
 * event to its mod bus and inspect what the library added: shaders, a tooltip factory, a key
 * mapping and payload handlers. The other tests drive client state directly: a framebuffer GUI
 * drawn on the next frame event on NeoForge.EVENT_BUS, remote-view state applied from payloads,
 * and the mouse mixin's handlers invoked through reflection. Every test shares
 * Minecraft.getInstance(), so the mouse test clears the level and player it sets.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.client.input.ClientInputHandlers;
import com.solraro.gadgetsandgizmos.lib.client.render.FramebufferGuiRenderer;
import com.solraro.gadgetsandgizmos.lib.client.tooltip.ClientColorEffectTooltip;
import com.solraro.gadgetsandgizmos.lib.client.view.RemoteViewClient;
import com.solraro.gadgetsandgizmos.lib.color.ColorEffectPreset;
import com.solraro.gadgetsandgizmos.lib.mixin.ClientMouseInputMixin;
import com.solraro.gadgetsandgizmos.lib.tooltip.ColorEffectTooltip;
import com.solraro.gadgetsandgizmos.lib.view.RemoteViewPayload;
import com.solraro.gadgetsandgizmos.lib.view.RemoteViewStatePayload;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;
import com.solraro.gadgetsandgizmos.lib.view.ViewSceneStreams;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The library joined on the client dist, as the host joins it: the client @Mod class and its bootstrap. */
class ClientJoinTest {
    /**
     * Held for its modBus, the bus the registration events below are posted on, separate from
     * NeoForge.EVENT_BUS.
     */
    private static Host host;

    @BeforeAll
    static void join() throws Exception {
        host = Host.join(Dist.CLIENT);
    }

    @Test
    void registersItsCoreShadersFromTheShippedFiles() {
        // Built on the game's real resource manager, so each shader loads from the files the
        // library ships.
        RegisterShadersEvent event = new RegisterShadersEvent(Minecraft.getInstance().getResourceManager());
        host.modBus.post(event);
        List<String> names = event.getShaders().stream().map(ShaderInstance::getName).toList();
        for (String name : List.of("desaturated_model", "scene_texture", "scene_texture_lit", "gui_shape", "surface_floodlight",
                "area_highlight", "soft_particle", "metaball_plume", "color_effect_particle")) {
            // Registered names carry the "gadgetsngizmos:" namespace prefix.
            assertTrue(names.contains("gadgetsngizmos:" + name), name + " in " + names);
        }
        // The tint shader is derived from the game's particle shader: its programs are rewritten, its blend dropped.
        ShaderInstance tint = event.getShaders().stream().filter(s -> s.getName().equals("gadgetsngizmos:color_effect_particle"))
            .findFirst().orElseThrow();
        assertTrue(tint.getVertexSource().contains("colorEffectOriginalMain"));
        assertTrue(tint.getFragmentSource().contains("colorEffectTint"));
        ShaderInstance desaturated = event.getShaders().stream().filter(s -> s.getName().equals("gadgetsngizmos:desaturated_model"))
            .findFirst().orElseThrow();
        // The desaturated model shader must expose an AlphaCutoff uniform.
        assertNotNull(desaturated.getUniform("AlphaCutoff"));
    }

    @Test
    void aMissingShaderFailsTheRegistrationAndSkipsTheGroupsAfterIt() {
        // A resource lookup that reports desaturated_model as absent and delegates every other
        // location to the real manager.
        RegisterShadersEvent event = new RegisterShadersEvent(location -> location.getPath().contains("desaturated_model")
            ? Optional.empty() : Minecraft.getInstance().getResourceManager().getResource(location));
        // The failure reaches the caller as a RuntimeException with this exact message.
        RuntimeException err = assertThrows(RuntimeException.class, () -> host.modBus.post(event));
        assertEquals("Failed to register desaturated model shader", err.getMessage());
        // No scene shader was registered, so the groups after the failing one were never reached.
        assertFalse(event.getShaders().stream().anyMatch(s -> s.getName().startsWith("gadgetsngizmos:scene")));
    }

    @Test
    void registersTheColorEffectTooltipFactory() {
        RegisterClientTooltipComponentFactoriesEvent event = new RegisterClientTooltipComponentFactoriesEvent();
        host.modBus.post(event);
        // The factory turns the common ColorEffectTooltip data into its client-side component.
        assertInstanceOf(ClientColorEffectTooltip.class, event.create(new ColorEffectTooltip(ColorEffectPreset.DEFAULT, List.of())));
    }

    @Test
    void registersTheTutorialReplayKey() {
        RegisterKeyMappingsEvent event = new RegisterKeyMappingsEvent();
        host.modBus.post(event);
        assertTrue(event.getMappings().stream().map(KeyMapping::getName).anyMatch("key.gadgetsngizmos.tutorial"::equals));
    }

    @Test
    void drawsRequestedFramebufferGuisAtTheStartOfTheNextFrame() {
        FramebufferGuiRenderer renderer = new FramebufferGuiRenderer(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "test/frame"));
        boolean[] drawn = {false};
        // Requesting only queues the draw: the callback has not run yet and the renderer is not
        // ready.
        renderer.requestRender(64, 32, 32, 16, graphics -> drawn[0] = true);
        assertFalse(renderer.isReady());
        // Posting a frame-start event runs the queued draw.
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ONE));
        assertTrue(drawn[0]);
        assertTrue(renderer.isReady());
        // After the draw, a texture is registered under the renderer's own id.
        assertNotNull(Minecraft.getInstance().getTextureManager().getTexture(ResourceLocation.fromNamespaceAndPath("gadgetsngizmos", "test/frame")));
        renderer.close();
        // Closing the renderer returns it to not ready.
        assertFalse(renderer.isReady());
    }

    @Test
    void registersTheRemoteViewAndSceneStreamPayloads() {
        RegisterPayloadHandlersEvent event = new RegisterPayloadHandlersEvent();
        host.modBus.post(event);
        // Collects the id of each registered payload type so the three expected types can be
        // looked up.
        List<ResourceLocation> ids = event.getRegistrations().stream().map(r -> r.type().id()).toList();
        for (var type : List.of(RemoteViewPayload.TYPE, RemoteViewStatePayload.TYPE, ViewSceneStreams.Request.TYPE)) {
            assertTrue(ids.contains(type.id()), type.id() + " in " + ids);
        }
    }

    @Test
    void followsTheServersRemoteViewStateAndSendsExit() {
        // A payload context from the test host, used for every handle call below.
        IPayloadContext ctx = Host.from(null);
        ViewReference ref = new ViewReference(ResourceLocation.withDefaultNamespace("overworld"), null, new BlockPos(1, 2, 3));
        // An active state payload carrying a reference tag switches remote view on, and the
        // reference reads back equal to the original.
        RemoteViewStatePayload.handle(new RemoteViewStatePayload(ref.toTag(), true), ctx);
        assertTrue(RemoteViewClient.isActive());
        assertEquals(ref, RemoteViewClient.reference());
        // An inactive payload turns it off; an empty tag is enough.
        RemoteViewStatePayload.handle(new RemoteViewStatePayload(new CompoundTag(), false), ctx);
        assertFalse(RemoteViewClient.isActive());

        RemoteViewStatePayload.handle(new RemoteViewStatePayload(ref.toTag(), true), ctx);
        // Cleared so that only the packet sent by exit is compared.
        PacketDistributor.sentToServer().clear();
        RemoteViewClient.exit();
        assertFalse(RemoteViewClient.isActive());
        // Leaving on the client sends one packet to the server: a RemoteViewPayload of zeros with
        // true.
        assertEquals(List.of(new RemoteViewPayload(0.0, 0.0, 0.0, true)), PacketDistributor.sentToServer());
    }

    /** The mouse mixin's handlers, called as the game's mouse handler calls them (mixins are not applied here). */
    @Test
    void registeredHandlersTakeAndConsumeMouseInputThroughTheMouseMixin() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // A level and a player are set because handlers are only asked while a player is in the
        // world, as the later assertion shows.
        mc.level = new ClientLevel(Level.OVERWORLD);
        mc.player = new LocalPlayer(mc.level, "Alex");
        List<String> seen = new ArrayList<>();
        ClientInputHandlers.register(ResourceLocation.fromNamespaceAndPath("gadgetsngizmostest", "mouse"), new ClientInputHandlers.Handler() {
            @Override
            public boolean move(double yaw, double pitch) {
                // ArrayList.add returns true, so each handler records the event and claims it, and
                // the mixin is expected to cancel.
                return seen.add("move " + yaw + " " + pitch);
            }

            @Override
            public boolean button(int button, int action) {
                return seen.add("button " + button + " " + action);
            }

            @Override
            public boolean scroll(double horizontal, double vertical) {
                return seen.add("scroll " + horizontal + " " + vertical);
            }
        });
        // An empty anonymous subclass, so the mixin's handler methods can be called on an instance
        // directly.
        ClientMouseInputMixin mouse = new ClientMouseInputMixin() {};
        // The window handle goes first, as in the game's own mouse callbacks.
        long window = mc.getWindow().getWindow();
        try {
            assertTrue(mouseEvent(mouse, "gg$move", window, 3.0, -4.0));
            // The trailing 0 reaches the mixin but not the handler, which records only the button
            // and the action.
            assertTrue(mouseEvent(mouse, "gg$button", window, 1, 1, 0));
            assertTrue(mouseEvent(mouse, "gg$scroll", window, 0.0, -1.0));
            assertEquals(List.of("move 3.0 -4.0", "button 1 1", "scroll 0.0 -1.0"), seen);
            // Without a player in the world the game keeps the input and no handler is asked.
            mc.player = null;
            assertFalse(mouseEvent(mouse, "gg$button", window, 0, 1, 0));
            assertEquals(3, seen.size());
        } finally {
            // The shared Minecraft fields are reset so later tests do not see this fake level and
            // player.
            mc.player = null;
            mc.level = null;
        }
    }

    /** Calls the mixin's injected handler with the event's arguments; answers whether it cancelled the game's handling. */
    private static boolean mouseEvent(ClientMouseInputMixin mixin, String handler, Object... args) throws Exception {
        // Matches on name alone and takes the first declared method with that name;
        // getDeclaredMethods also lists non-public methods.
        Method method = Arrays.stream(ClientMouseInputMixin.class.getDeclaredMethods()).filter(m -> m.getName().equals(handler))
            .findFirst().orElseThrow();
        // Needed because the injected handlers need not be public.
        method.setAccessible(true);
        // A cancellable callback info, appended as the final argument, in the shape Mixin gives
        // injected handlers.
        CallbackInfo ci = new CallbackInfo(handler, true);
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = ci;
        method.invoke(mixin, all);
        // Cancelled means the library's handler consumed the event.
        return ci.isCancelled();
    }
}
