// Stand-in for Veil: the renderer's per-frame state (the dynamic buffers owners request), written from this project's calls; not the real API.
package foundry.veil.api.client.render;

import foundry.veil.api.client.render.dynamicbuffer.DynamicBufferType;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class VeilRenderer {
    private final Map<ResourceLocation, Integer> requests = new HashMap<>();
    private int activeBuffers;

    /**
     * Requests the buffers for the owner; true when that changed which buffers are active (they
     * become usable from the next frame).
     */
    public boolean enableBuffers(ResourceLocation owner, DynamicBufferType... buffers) {
        requests.merge(owner, DynamicBufferType.encode(buffers), (a, b) -> a | b);
        int next = requests.values().stream().reduce(0, (a, b) -> a | b);
        boolean changed = next != activeBuffers;
        activeBuffers = next;
        return changed;
    }

    public int getActiveBuffers() {
        return activeBuffers;
    }
}
