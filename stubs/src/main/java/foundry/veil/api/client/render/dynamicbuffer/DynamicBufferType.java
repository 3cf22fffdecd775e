// Stand-in for Veil: the extra screen buffers a frame can render into, written from this project's calls; not the real API.
package foundry.veil.api.client.render.dynamicbuffer;

public enum DynamicBufferType {
    ALBEDO, NORMAL, LIGHT_UV, LIGHT_COLOR, DEBUG;

    /** The bit of this buffer in a buffer mask. */
    public int getMask() {
        return 1 << ordinal();
    }

    /** The mask holding every given buffer's bit. */
    public static int encode(DynamicBufferType... types) {
        int mask = 0;
        for (DynamicBufferType type : types) {
            mask |= type.getMask();
        }
        return mask;
    }
}
