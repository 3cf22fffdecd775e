/*
 * Draws a block entity's model layers and, when its monitor is visible, an embedded display block
 * raised by the mount height, plus one compute statistics panel across each row of matching
 * neighbours. Rows are found by walking neighbours with the same type, visibility, height and
 * facing. They are cached per level in Rows, so all members of a row share one Surface. Surfaces
 * are cleared each game tick, while exposure and validation are cleared each client render frame.
 * The render bounding box uses the same row, so a wide panel is not culled while its origin block
 * is off screen.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.solraro.gadgetsandgizmos.lib.blockentity.BlockEntityModelLayers;
import com.solraro.gadgetsandgizmos.lib.client.ui.ComputeMonitorPainter;
import com.solraro.gadgetsandgizmos.lib.client.ui.HudWidgetRenderer;
import com.solraro.gadgetsandgizmos.lib.control.ComputeClusterMonitor;
import com.solraro.gadgetsandgizmos.lib.control.ComputeMonitorLayout;
import com.solraro.gadgetsandgizmos.lib.control.ComputerMountSurface;
import com.solraro.gadgetsandgizmos.lib.display.DisplaySurfaceSpan;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class ComputeModuleMonitorRenderer<T extends BlockEntity & BlockEntityModelLayers & ComputeClusterMonitor.Source>
	implements BlockEntityRenderer<T>{
	private final BlockEntityModelLayerRenderer<T>module=new BlockEntityModelLayerRenderer<>();
	private final Function<T,BlockState>display;
	private final Function<T,Direction>facing;
	/**
	 * Keyed weakly by Level, so a level's caches can be dropped once nothing else references that
	 * level.
	 */
	private final Map<Level,Rows>rows=new WeakHashMap<>();
	public ComputeModuleMonitorRenderer(Function<T,BlockState>display,Function<T,Direction>facing){
		this.display=display;
		this.facing=facing;
	}
	@Override public void render(T entity,float partialTick,PoseStack pose,MultiBufferSource buffers,
		int light,int overlay){
		module.render(entity,partialTick,pose,buffers,light,overlay);
		// Model layers are always drawn; the display block and panel only when visible.
		if(!visible(entity))return;
		var surface=surface(entity);
		// Mount height is in sixteenths of a block, so a height of 8 raises everything by 0.5.
		var height=height(entity)/16.0;
		pose.pushPose();
		pose.translate(0,height,0);
		EmbeddedBlockRenderer.model(display.apply(entity),new VirtualBlockRenderView(entity.getLevel(),
			surface.states()),entity.getBlockPos(),ModelData.EMPTY,pose,buffers,light,overlay);
		var span=surface.span();
		// Only the row's origin draws the panel, so a row of several blocks shows one panel rather
		// than one per block.
		if(span.origin().equals(entity.getBlockPos())){
			// Offset to the row's middle along its right direction, e.g. width 3 gives 1.0, which
			// centres the panel on the second block.
			var center=(span.width()-1)/2.0;
			pose.translate(.5+span.right().getStepX()*center,.25,.5+span.right().getStepZ()*center);
			pose.mulPose(Axis.YP.rotationDegrees(180-facing.apply(entity).toYRot()));
			pose.translate(0,0,-0.512);
			var scale=0.00520833333f;
			// Negating X and Y makes canvas Y grow downward, as GUI coordinates do.
			pose.scale(-scale,-scale,scale);
			// Moves left by half the layout width so the canvas is centred on the row, and up 24
			// canvas units.
			pose.translate(-ComputeMonitorLayout.width(span.width())/2.0,-24.0,0.0);
			drawMonitor(entity,span.width(),pose,buffers);
		}
		pose.popPose();
	}
	private void drawMonitor(T entity,int columns,PoseStack pose,MultiBufferSource buffers){
		var font=Minecraft.getInstance().font;
		var canvas=HudWidgetRenderer.surface(pose,buffers,font,-0.200f,-0.004f,-0.600f,
			LightTexture.FULL_BRIGHT);
		// An inactive snapshot shows fixed placeholder text instead of statistics.
		if(!entity.computeMonitorSnapshot().active()){
			canvas.text(Component.literal("COMPUTE"),0,0,0.8f,0xFFB7D9DE);
			canvas.text(Component.literal("Loading statistics..."),0,12,0.8f,0xFF9DB0B7);
			return;
		}
		ComputeMonitorPainter.draw(canvas,font,entity.computeMonitorSnapshot(),columns,
			ComputeMonitorLayout.width(columns),48);
	}
	private Surface surface(T entity){
		var level=entity.getLevel();var row=row(level);
		// A new game tick drops every cached row, so each row is rediscovered at most once per
		// tick.
		if(row.tick!=level.getGameTime()){
			row.tick=level.getGameTime();row.surfaces.clear();row.validated.clear();
		}
		var existing=row.surfaces.get(entity.getBlockPos());
		if(existing!=null){
			// Already checked this frame, so the membership walk is skipped.
			if(row.validated.contains(existing))return existing;
			var valid=true;
			// Every member must still match this entity; one mismatch forces a fresh discovery.
			for(var pos:existing.span().members()){
				if(!matches(entity,pos)){valid=false;break;}
			}
			if(valid){row.validated.add(existing);return existing;}
		}
		// Rows grow along the facing's counter-clockwise side, with 32 passed as the limit.
		var span=DisplaySurfaceSpan.discover(entity.getBlockPos(),
			facing.apply(entity).getCounterClockWise(),pos->matches(entity,pos),32);
		var states=new HashMap<BlockPos,BlockState>();
		// Every member gets this entity's display state, not its own.
		for(var pos:span.members())states.put(pos,display.apply(entity));
		var surface=new Surface(span,Map.copyOf(states));
		// Storing the surface under every member lets neighbours reuse it without discovering the
		// row again.
		for(var pos:span.members())row.surfaces.put(pos,surface);
		row.validated.add(surface);
		return surface;
	}
	/**
	 * Unloaded positions never match, so a row stops at unloaded chunks.
	 */
	private boolean matches(T entity,BlockPos pos){
		var level=entity.getLevel();if(!level.isLoaded(pos))return false;
		var candidate=level.getBlockEntity(pos);
		return candidate!=null&&candidate.getType()==entity.getType()&&visible(candidate)&&
			height(candidate)==height(entity)&&facing.apply((T)candidate)==facing.apply(entity);
	}
	/**
	 * Needs an enabled Source whose compute monitor is enabled or whose snapshot is active. The
	 * exposure check is then cached per position for the current frame.
	 */
	private boolean visible(BlockEntity entity){
		if(!(entity instanceof ComputeClusterMonitor.Source monitor)||
			!monitor.enabled()||
			!monitor.computeMonitorEnabled()&&!monitor.computeMonitorSnapshot().active())return false;
		var cache=row(entity.getLevel()).exposed;
		var exposed=cache.get(entity.getBlockPos());
		if(exposed==null){
			exposed=ComputeClusterMonitor.exposed(entity);
			cache.put(entity.getBlockPos(),exposed);
		}
		return exposed;
	}
	private Rows row(Level level){
		var row=rows.computeIfAbsent(level,ignored->new Rows());
		// A new render frame clears exposure and validation only; surfaces survive until the game
		// tick changes.
		if(row.frame!=ClientRenderFrame.current()){
			row.frame=ClientRenderFrame.current();
			row.exposed.clear();row.validated.clear();
		}
		return row;
	}
	private static int height(BlockEntity entity){
		var state=entity.getBlockState();
		return((ComputerMountSurface)state.getBlock()).computerMountHeight(state);
	}
	@Override public AABB getRenderBoundingBox(T entity){
		// Without a visible monitor the box is just this block, widened 0.25 each side
		// horizontally and extended 0.5 up.
		if(!visible(entity))return new AABB(entity.getBlockPos()).inflate(0.25,0,0.25).expandTowards(0,0.5,0);
		var span=surface(entity).span();
		// The last member lies width-1 steps to the right of the origin, e.g. width 3 gives
		// origin+2.
		var end=span.origin().relative(span.right(),span.width()-1);
		return new AABB(span.origin()).minmax(new AABB(end)).inflate(0.25,0,0.25).expandTowards(0,0.5,0);
	}
	private static final class Rows{
		private long tick=Long.MIN_VALUE;
		private long frame=Long.MIN_VALUE;
		private final Map<BlockPos,Surface>surfaces=new HashMap<>();
		private final Map<BlockPos,Boolean>exposed=new HashMap<>();
		/**
		 * Identity-based, so membership compares Surface references rather than record equality
		 * over the span and state map.
		 */
		private final Set<Surface>validated=
			Collections.newSetFromMap(new IdentityHashMap<>());
	}
	private record Surface(DisplaySurfaceSpan span,Map<BlockPos,BlockState>states){}
}
