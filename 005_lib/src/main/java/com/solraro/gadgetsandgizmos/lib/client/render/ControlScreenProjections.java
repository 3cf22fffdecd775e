/*
 * Keeps an ordered registry of providers that build projections for displays, and tracks the one
 * projection holding pointer capture. get() reads the controller position and an optional
 * sub-level UUID from the display's frame tag. It loads that block entity and builds a projection
 * with the first provider that accepts it. ControlScreenProjection uses isCaptured to decide
 * whether to pass real mouse coordinates.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.solraro.gadgetsandgizmos.lib.control.ControlDisplay;
import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Client registry of controller screen projection providers. */
public final class ControlScreenProjections{
	private static final Map<ResourceLocation,Provider>PROVIDERS=new LinkedHashMap<>();
	private static ControlScreenProjection captured;

	private ControlScreenProjections(){}

	public static synchronized void register(ResourceLocation id,Predicate<BlockEntity>accepts,
			Function<ControlDisplay,ControlScreenProjection>factory){
		// Null arguments and a second registration under the same id both throw.
		if(PROVIDERS.putIfAbsent(Objects.requireNonNull(id),
				new Provider(Objects.requireNonNull(accepts),Objects.requireNonNull(factory)))!=null)
			throw new IllegalStateException("Controller projection already registered: "+id);
	}

	@Nullable public static ControlScreenProjection get(ControlDisplay display){
		if(display==null||display.isRemoved()||display.getLevel()==null)return null;
		CompoundTag frame=display.displayFrame();
		if(!frame.contains("ControllerPos"))return null;
		UUID scope=frame.hasUUID("ControllerSubLevel")?frame.getUUID("ControllerSubLevel"):null;
		var controller=WorldSpaces.loadedBlockEntity(display.getLevel(),scope,
			BlockPos.of(frame.getLong("ControllerPos")));
		if(controller==null)return null;
		// LinkedHashMap keeps registration order, so the earliest registered accepting provider
		// wins.
		for(var provider:PROVIDERS.values()){
			// A new projection is built on every call; the caller owns it and must close it.
			if(provider.accepts().test(controller))return provider.factory().apply(display);
		}
		return null;
	}

	/** Releases the previously captured panel before capturing the pointer for this one. */
	public static void capture(ControlScreenProjection panel,double x,double y,int button){
		// Capturing the panel that already holds capture skips the release event and only updates
		// its pointer.
		if(captured!=null&&captured!=panel)
			captured.mouseReleased(captured.pointerX(),captured.pointerY(),captured.pointerButton());
		captured=panel;panel.pointer(x,y,button);
	}

	public static boolean isCaptured(ControlScreenProjection panel){return captured==panel;}

	/**
	 * Only the current holder can clear capture; other panels leave it unchanged.
	 */
	public static void release(ControlScreenProjection panel){if(captured==panel)captured=null;}

	private record Provider(Predicate<BlockEntity>accepts,Function<ControlDisplay,ControlScreenProjection>factory){}
}
