// Stand-in for Sodium: a vertex consumer that takes raw vertex data in bulk, written from this project's calls; not the real API.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

import com.mojang.blaze3d.vertex.VertexFormat;
import org.lwjgl.system.MemoryStack;

public interface VertexBufferWriter {
    /** Copies vertexCount vertices of the format from the memory at ptr. */
    void push(MemoryStack stack, long ptr, int count, VertexFormat format);

    /** Whether push may be used on this writer. */
    default boolean canUseIntrinsics() {
        return true;
    }
}
