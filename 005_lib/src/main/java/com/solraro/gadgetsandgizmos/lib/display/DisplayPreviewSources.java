/*
 * Builds preview frames and routes preview input for a target tag. Virtual references are handled
 * by VirtualDisplaySources. Any other target is resolved to a block entity through the injected
 * function and must pass the allowed filter. After that, a camera view, a registered
 * implementation, a ControlDisplay and finally the fallback are tried in that order.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import com.solraro.gadgetsandgizmos.lib.control.ControlDisplay;
import com.solraro.gadgetsandgizmos.lib.script.ScriptInput;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;
import com.solraro.gadgetsandgizmos.lib.view.ViewSource;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Resolves live virtual, world-backed, and generic block-entity sources for Display Previews. */
public final class DisplayPreviewSources {

	/**
	 * Maps a target tag to a block entity; it may return null.
	 */
	private final Function<CompoundTag, BlockEntity> resolve;
	private final Predicate<BlockEntity> allowed;
	/**
	 * Supplies an implementation for block entities that have no registered one; it may return
	 * null.
	 */
	private final Function<BlockEntity, AccDisplaySource> fallback;

	public DisplayPreviewSources(
		Function<CompoundTag, BlockEntity> resolve,
		Predicate<BlockEntity> allowed,
		Function<BlockEntity, AccDisplaySource> fallback
	) {
		this.resolve = resolve;
		this.allowed = allowed;
		this.fallback = fallback;
	}

	/**
	 * Any rejected or unresolved source yields an empty tag.
	 */
	public CompoundTag frame(ServerPlayer player, CompoundTag target, int width, int height) {
		if (VirtualDisplaySources.isReference(target))
			return VirtualDisplaySources.frame(player.server, target, width, height, player);
		BlockEntity source = resolve.apply(target);
		if (source == null || source.isRemoved() || !allowed.test(source))
			return new CompoundTag();
		if (source instanceof ViewSource view && view.isViewAvailable()) {
			CompoundTag frame = new CompoundTag();
			frame.putString("Format", "camera");
			frame.put("ViewSource", ViewReference.of(source).toTag());
			return frame;
		}

		AccDisplaySource implementation = AccDisplaySourceRegistry.source(source);
		if (implementation == null && source instanceof ControlDisplay control)
			return control.previewFrame();
		if (implementation == null)
			implementation = fallback.apply(source);
		// Requested sizes are clamped to 1..1600 by 1..1200 before the implementation renders.
		return implementation == null ? new CompoundTag() : content(
			implementation.frame(source, Math.clamp(width, 1, 1600), Math.clamp(height, 1, 1200))
		);
	}

	/**
	 * Input follows the same order as frame, but has no camera branch, and a rejected source
	 * returns false.
	 */
	public boolean input(ServerPlayer player, CompoundTag target, ScriptInput input) {
		if (VirtualDisplaySources.isReference(target))
			return VirtualDisplaySources.input(player.server, target, player, input);
		BlockEntity source = resolve.apply(target);
		if (source == null || source.isRemoved() || !allowed.test(source))
			return false;
		AccDisplaySource implementation = AccDisplaySourceRegistry.source(source);
		if (implementation == null && source instanceof ControlDisplay control) {
			return control.submitPreviewInput(player, input.action(), input.x(), input.y(), input.value());
		}
		if (implementation == null)
			implementation = fallback.apply(source);
		return implementation != null
			&& implementation.input(source, input.action(), input.x(), input.y(), input.value());
	}

	/**
	 * While Format is blank, descends into nested External tags, at most 8 levels deep, and
	 * returns a copy so callers cannot change the source's tag.
	 */
	public static CompoundTag content(CompoundTag frame) {
		if (frame == null)
			return new CompoundTag();
		for (int depth = 0; depth < 8 && frame.getString("Format").isBlank() && frame.contains("External"); depth++)
			frame = frame.getCompound("External");
		return frame.copy();
	}
}
