// Stand-in for NeoForge client: the mod-bus event where render types get their own fixed buffers, written from this project's calls; not the real API.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRenderBuffersEvent extends Event implements IModBusEvent {
    private final List<RenderType> renderTypes = new ArrayList<>();

    public void registerRenderBuffer(RenderType renderType) {
        if (renderTypes.contains(renderType)) {
            throw new IllegalStateException("Duplicate attempt to register render buffer: " + renderType);
        }
        renderTypes.add(renderType);
    }

    /** The render types registered so far (for the host and tests). */
    public List<RenderType> getRenderTypes() {
        return renderTypes;
    }
}
