/*
 * Caches the graph editor's wires in one static GPU vertex buffer and draws it using the GUI
 * render state. A GraphWireRenderPlan decides when the geometry is stale. colors bumps a revision
 * when the wire-to-colour map changes, and draw passes that revision, along with the routes,
 * viewport, canvas and radius, to plan.prepare; the buffer is rebuilt only when prepare says so.
 * Geometry is built in graph units relative to the canvas's top-left graph point and is placed on
 * screen at draw time by a matrix that holds the origin, pan and zoom. pick is limited to wires
 * that have a colour, and draw must run on the render thread.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.solraro.gadgetsandgizmos.lib.graph.render.GraphViewport;
import com.solraro.gadgetsandgizmos.lib.graph.render.GraphWireGeometry;
import com.solraro.gadgetsandgizmos.lib.graph.render.GraphWireRenderPlan;
import com.solraro.gadgetsandgizmos.lib.graph.render.GraphWireRouteCache;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** Owns the GPU upload and hit testing for graph editor wires. */
public final class GraphWireBatchRenderer implements AutoCloseable {
  private final GraphWireRenderPlan plan = new GraphWireRenderPlan();
  /**
   * Empty until colors is first called, so until then no wire gets geometry and none can be
   * picked.
   */
  private Map<String, Integer> colors = Map.of();
  /**
   * Changes only when the colour map's contents change, which lets the plan detect a recolouring.
   */
  private long colorRevision;
  private VertexBuffer buffer;
  /**
   * False when the last upload produced no mesh, in which case draw returns without touching the
   * GPU.
   */
  private boolean populated;
  /**
   * The graph coordinates of the canvas's top-left corner at the last upload; upload builds
   * vertices relative to this point.
   */
  private double originX;
  private double originY;

  public void colors(final Map<String, Integer> val) {
    if (colors.equals(val)) {
      return;
    }
    // Map.copyOf makes a snapshot, so later changes to the caller's map cannot alter the colours
    // without another call here.
    colors = Map.copyOf(val);
    colorRevision++;
  }

  public List<String> wires() {
    return plan.wires();
  }

  public @Nullable String pick(
          final GraphWireRouteCache routes,
          final double x,
          final double y,
          final double radius) {
    return plan.pick(routes, x, y, radius, colorRevision, colors::containsKey);
  }

  public void draw(
          final GuiGraphics graphics,
          final GraphWireRouteCache routes,
          final GraphViewport viewport,
          final GraphWireGeometry.Bounds canvas,
          final double radius,
          final boolean preview) {
    RenderSystem.assertOnRenderThread();
    if (plan.prepare(routes, viewport, canvas, radius, colorRevision)) {
      // Stored before upload, because upload reads them to offset the geometry.
      originX = viewport.graphX(canvas.left());
      originY = viewport.graphY(canvas.top());
      upload(routes, viewport.zoom(), radius);
    }
    if (!populated) {
      return;
    }
    // Pending GUI batches are flushed first so that whatever was queued earlier is drawn beneath
    // the wires.
    graphics.flush();
    // The shader colour is saved because preview mode lowers alpha to 0.4; the finally block
    // restores it.
    final float[] shader = RenderSystem.getShaderColor().clone();
    final RenderType type = RenderType.gui();
    // Screen x equals viewport origin + pan + zoom × graph x. For example, with zoom 2, originX
    // 100, viewport origin 10 and pan 5, local vertex x 0 lands at 10 + 5 + 200 = 215, and local x
    // l lands at 215 + 2l.
    final Matrix4f pose = new Matrix4f(RenderSystem.getModelViewMatrix())
            .mul(graphics.pose().last().pose())
            .translate(
                    (float) (viewport.originX() + viewport.panX()
                            + originX * viewport.zoom()),
                    (float) (viewport.originY() + viewport.panY()
                            + originY * viewport.zoom()),
                    0f)
            .scale((float) viewport.zoom(), (float) viewport.zoom(), 1f);
    // The GUI type only supplies the render state; the vertices come from this class's own buffer.
    type.setupRenderState();
    try {
      RenderSystem.setShaderColor(
              1f, 1f, 1f, preview ? 0.4f : 1f);
      buffer.bind();
      buffer.drawWithShader(
              pose,
              RenderSystem.getProjectionMatrix(),
              RenderSystem.getShader());
    } finally {
      VertexBuffer.unbind();
      type.clearRenderState();
      RenderSystem.setShaderColor(
              shader[0], shader[1], shader[2], shader[3]);
    }
  }

  private void upload(
          final GraphWireRouteCache routes,
          final double zoom,
          final double radius) {
    // Cleared first, so an upload that yields no mesh leaves nothing to draw.
    populated = false;
    try (ByteBufferBuilder memory = new ByteBufferBuilder(16_384)) {
      final BufferBuilder vertices = new BufferBuilder(
              memory, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
      final Matrix4f pose = new Matrix4f();
      // Geometry is built relative to the canvas origin and translated at draw time.
      final GraphViewport local = new GraphViewport(
              -originX, -originY, 0.0D, 0.0D, 1.0D);
      for (final String wire : plan.wires()) {
        final Integer color = colors.get(wire);
        if (color != null) {
          // The radius and the 0.35 width are divided by zoom to cancel the scale applied at draw
          // time. For example, radius 2 at zoom 4 is built as 0.5 units and drawn 2 pixels wide.
          GraphWireRenderer.add(
                  vertices, pose, routes.paths().get(wire), local,
                  radius / zoom, color, 0.35 / zoom);
        }
      }
      final MeshData mesh = vertices.build();
      // No mesh results when no wire added vertices, for example when none has a colour. The old
      // GPU data stays in place but is no longer drawn.
      if (mesh == null) {
        return;
      }
      if (buffer == null) {
        // Created lazily on the first non-empty upload and reused for every later one.
        buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
      }
      try {
        buffer.bind();
        buffer.upload(mesh);
        populated = true;
      } finally {
        VertexBuffer.unbind();
      }
    }
  }

  @Override
  public void close() {
    // Safe to call more than once; afterwards draw rebuilds the geometry once prepare requests it.
    if (buffer != null) {
      buffer.close();
      buffer = null;
    }
    populated = false;
    plan.clear();
  }
}
