// Stand-in for Blaze3D: a framebuffer (plain: none), written from this project's calls; not the real API.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    private static int nextId = 1;
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    private final float[] clearColor = {1f, 1f, 1f, 0f};

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public RenderTarget() {
        this(true);
    }

    /** (Re)creates the buffers at the size (plain: new ids, no GL objects). */
    public void resize(int width, int height, boolean clearError) {
        destroyBuffers();
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
        frameBufferId = nextId++;
        colorTextureId = nextId++;
        depthBufferId = useDepth ? nextId++ : -1;
    }

    public void destroyBuffers() {
        frameBufferId = colorTextureId = depthBufferId = -1;
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearColor[0] = red;
        clearColor[1] = green;
        clearColor[2] = blue;
        clearColor[3] = alpha;
    }

    public void clear(boolean clearError) {
    }

    public void bindWrite(boolean setViewport) {
    }

    public void unbindWrite() {
    }

    public void unbindRead() {
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public int getDepthTextureId() {
        return depthBufferId;
    }
    private boolean stencilEnabled;

    public boolean isStencilEnabled() {
        return stencilEnabled;
    }

    /** Asks for a stencil attachment; the buffers are built again at the current size. */
    public void enableStencil() {
        if (!stencilEnabled) {
            stencilEnabled = true;
            resize(width, height, false);
        }
    }
    /** Allocates the framebuffer at the size (plain: only records it). */
    public void createBuffers(int width, int height, boolean clearError) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
    }
    public int filterMode = 9728;

    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }
    public void checkStatus() {
    }
}
