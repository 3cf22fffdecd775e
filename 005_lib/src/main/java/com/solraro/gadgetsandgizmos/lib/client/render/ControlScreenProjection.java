/*
 * Renders a controller GUI into an offscreen framebuffer texture and draws that texture as a
 * full-bright quad in the world. Subclasses provide prepare, renderGui, live and signature.
 * render() asks DisplayFrameSchedule whether to redraw, based on readiness, a mode change,
 * invalidation or a signature change, live or captured state, and a 50 ms interval. It then draws
 * whatever finished frame exists. Pointer state set through ControlScreenProjections.capture
 * supplies mouse coordinates. touch, recent and expired track use so owners can drop idle
 * projections, and close() releases capture and the framebuffer.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.control.ControlDisplay;
import com.solraro.gadgetsandgizmos.lib.display.DisplayFrameSchedule;
import com.solraro.gadgetsandgizmos.lib.display.DisplayRasterSize;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Shared framebuffer presentation for in-world controller displays. */
public abstract class ControlScreenProjection implements AutoCloseable{
	/**
	 * Numbering each instance gives every projection its own texture path within the owner
	 * namespace.
	 */
	private static final AtomicInteger IDS=new AtomicInteger();
	protected final ControlDisplay display;protected int guiWidth,guiHeight;
	protected long lastFrame;
	private long lastUse;private String lastMode="";private long lastSignature;
	private final ResourceLocation texture;
	private FramebufferGuiRenderer projection;
	private double pointerX,pointerY;private int pointerButton;
	protected ControlScreenProjection(ControlDisplay display,String owner){
		this.display=Objects.requireNonNull(display);
		this.texture=ResourceLocation.fromNamespaceAndPath(
			owner,"acc_display_projection/"+IDS.incrementAndGet());
	}
	public final ControlDisplay display(){return display;}
	public final int width(){return guiWidth;}public final int height(){return guiHeight;}
	public final void touch(){lastUse=Util.getMillis();}
	/**
	 * A lastFrame of 0 makes the next render count as dirty.
	 */
	public final void invalidate(){lastFrame=0;}
	/**
	 * Recent means used within the last 250 ms; expired means the display is removed or unused for
	 * over 30 seconds.
	 */
	public final boolean recent(long now){return now-lastUse<=250;}
	public final boolean expired(long now){return display.isRemoved()||now-lastUse>30_000;}
	public final void pointer(double x,double y,int button){pointerX=x;pointerY=y;pointerButton=button;}
	public final double pointerX(){return pointerX;}public final double pointerY(){return pointerY;}
	public final int pointerButton(){return pointerButton;}
	protected final DisplayRasterSize guiSize(){
		Window window=Minecraft.getInstance().getWindow();
		// Each window dimension is raised to at least 2 before being fitted with a 768 by 512
		// bound.
		return DisplayRasterSize.fit(Math.max(2,window.getWidth()),Math.max(2,window.getHeight()),768,512);
	}
	public final boolean render(String mode,int width,int height,float partial,PoseStack pose,MultiBufferSource buffers){
		if(!prepare(mode))return false;
		touch();var now=Util.getMillis();var signature=signature(mode);
		if(DisplayFrameSchedule.shouldRender(projection!=null&&projection.isReady(),!mode.equals(lastMode),
			lastFrame==0||signature!=lastSignature,live(mode)||ControlScreenProjections.isCaptured(this),now,
			lastFrame,50)){
			var raster=guiSize();
			if(projection==null)projection=new FramebufferGuiRenderer(texture);
			// When another panel or none holds capture, the mouse is placed at -10000 so nothing
			// on the GUI reacts to hover.
			int mouseX=ControlScreenProjections.isCaptured(this)?(int)Math.round(pointerX):-10000;
			int mouseY=ControlScreenProjections.isCaptured(this)?(int)Math.round(pointerY):-10000;
			projection.requestRender(raster.width(),raster.height(),guiWidth,guiHeight,graphics->renderGui(
				graphics,mode,mouseX,mouseY,partial,raster.width(),raster.height()));
			// The mode and signature are recorded when a redraw is requested, so an unchanged
			// state is not requested again before the schedule allows.
			lastFrame=now;lastMode=mode;lastSignature=signature;
		}
		// A redraw request alone does not draw; the quad appears only when the renderer reports a
		// ready frame.
		if(projection==null||!projection.isReady())return false;
		VertexConsumer vertex=buffers.getBuffer(RenderType.text(texture));Matrix4f matrix=pose.last().pose();
		// Local y=0 takes V=1, flipping V so the framebuffer image appears upright on the quad.
		vertex.addVertex(matrix,0,0,-0.2f).setColor(-1).setUv(0,1).setLight(LightTexture.FULL_BRIGHT);
		vertex.addVertex(matrix,0,height,-0.2f).setColor(-1).setUv(0,0).setLight(LightTexture.FULL_BRIGHT);
		vertex.addVertex(matrix,width,height,-0.2f).setColor(-1).setUv(1,0).setLight(LightTexture.FULL_BRIGHT);
		vertex.addVertex(matrix,width,0,-0.2f).setColor(-1).setUv(1,1).setLight(LightTexture.FULL_BRIGHT);
		return true;
	}
	public abstract boolean prepare(String mode);
	protected abstract void renderGui(GuiGraphics graphics,String mode,int mouseX,int mouseY,float partial,
		int pixelWidth,int pixelHeight);
	protected abstract boolean live(String mode);
	protected abstract long signature(String mode);
	public abstract boolean mouseClicked(String mode,double x,double y,int button);
	public abstract boolean openFocusedTextInput(String mode);
	public abstract void mouseDragged(double x,double y,int button,double dx,double dy);
	public abstract void mouseReleased(double x,double y,int button);
	public abstract boolean mouseScrolled(String mode,double x,double y,double dx,double dy);
	public abstract void tick();
	protected abstract void closeScreens();
	/**
	 * Capture is released first, so a closed panel can no longer receive pointer coordinates; then
	 * subclass screens and the framebuffer are closed.
	 */
	@Override public final void close(){
		ControlScreenProjections.release(this);closeScreens();
		if(projection!=null){projection.close();projection=null;}
	}
}
