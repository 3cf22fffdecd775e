/*
 * Adds two listeners per item on the given bus. When baking results can be modified, the item's
 * inventory model is replaced by a wrapper that reports a custom renderer, and the unwrapped model
 * is kept in ORIGINALS. When client extensions are registered, the item gets a renderer that is
 * created on first use. original() lets that renderer fetch the stored model, and throws if baking
 * has not yet happened.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

/** Registers custom item renderers backed by their baked inventory models. */
public final class CustomItemModels{
	private static final Map<ResourceLocation,BakedModel> ORIGINALS=new HashMap<>();

	private CustomItemModels(){}

	/** Wraps the baked inventory model so it keeps its transforms while the item is drawn by the custom renderer. */
	public static void register(IEventBus bus,ResourceLocation id,
			Supplier<? extends Item>item,Supplier<? extends BlockEntityWithoutLevelRenderer>renderer){
		bus.addListener((ModelEvent.ModifyBakingResult event)->{
			var key=ModelResourceLocation.inventory(id);
			var original=event.getModels().get(key);
			// A missing inventory model stops baking with an error rather than leaving the item
			// without a model.
			if(original==null)throw new IllegalStateException("Missing custom item model "+id);
			// Overwritten each time the event fires, so original() returns the model from the
			// latest bake.
			ORIGINALS.put(id,original);
			event.getModels().put(key,new BakedModelWrapper<>(original){
				@Override public boolean isCustomRenderer(){return true;}
				@Override public BakedModel applyTransform(ItemDisplayContext context,
						PoseStack poses,boolean leftHand){
					// The original model applies the transforms, but returning the wrapper keeps
					// isCustomRenderer true for the item being drawn.
					original.applyTransform(context,poses,leftHand);
					return this;
				}
			});
		});
		bus.addListener((RegisterClientExtensionsEvent event)->event.registerItem(
			new IClientItemExtensions(){
				private BlockEntityWithoutLevelRenderer instance;
				@Override public BlockEntityWithoutLevelRenderer getCustomRenderer(){
					// The supplier is only called when the renderer is first requested, and that
					// one instance is reused afterwards.
					if(instance==null)instance=renderer.get();
					return instance;
				}
			},item.get()));
	}

	public static BakedModel original(ResourceLocation id){
		var model=ORIGINALS.get(id);
		if(model==null)throw new IllegalStateException("Custom item model has not been baked: "+id);
		return model;
	}
}
