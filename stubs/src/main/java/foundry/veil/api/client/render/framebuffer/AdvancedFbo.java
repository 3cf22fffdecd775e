// Stand-in for Veil: a framebuffer with its attachments (plain: no GL framebuffer is made), written from this project's calls; not the real API.
package foundry.veil.api.client.render.framebuffer;

public interface AdvancedFbo {
    static Builder withSize(int width, int height) {
        return new Builder(width, height);
    }

    /** Collects the attachments of a framebuffer. */
    final class Builder {
        private final int width;
        private final int height;
        private final java.util.List<Integer> colorTextures = new java.util.ArrayList<>();
        private int depthTexture = -1;
        private AdvancedFboTextureAttachment depthBuffer;

        private Builder(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /** Attaches an existing color texture, which the framebuffer does not own. */
        public Builder addColorTextureWrapper(int textureId) {
            colorTextures.add(textureId);
            return this;
        }

        /** Attaches an existing depth texture, which the framebuffer does not own. */
        public Builder setDepthTextureWrapper(int textureId) {
            depthTexture = textureId;
            depthBuffer = null;
            return this;
        }

        public Builder setDepthBuffer(AdvancedFboTextureAttachment attachment) {
            depthBuffer = attachment;
            depthTexture = -1;
            return this;
        }

        /** Builds the framebuffer; create makes its attachments (plain: nothing is made on GL). */
        public AdvancedFbo build(boolean create) {
            if (create && depthBuffer != null) {
                depthBuffer.create();
            }
            return new AdvancedFbo() {
            };
        }
    }
}
