/*
 * Delivers a list of text lines through a Create display link, using a private DisplaySource that
 * reads the lines back from the link's persistent data. write stores the lines and pushes them to
 * the target at once. transfer lets a caller substitute the stored lines for another source's
 * transfer. clear removes them again.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Writes one text output through arbitrary Create display-link content sources. */
public final class DisplayLinkOutput {

	private static final String KEY = "gadgetsngizmos:display_link_output";
	/**
	 * Turns each stored string into a literal component, one per line.
	 */
	private static final DisplaySource SOURCE = new DisplaySource() {
		@Override
		public List<MutableComponent> provideText(DisplayLinkContext ctx, DisplayTargetStats stats) {
			return ctx.blockEntity().getPersistentData().getList(KEY, Tag.TAG_STRING).stream()
				.map(Tag::getAsString)
				.map(Component::literal)
				.toList();
		}
	};

	private DisplayLinkOutput() {}

	/**
	 * Checks all six neighbours, in loaded chunks only, and keeps just the links whose source
	 * position is this block.
	 */
	public static List<DisplayLinkBlockEntity> attachedLinks(BlockEntity source) {
		if (source == null || source.getLevel() == null)
			return List.of();
		List<DisplayLinkBlockEntity> links = new ArrayList<>();
		for (Direction side : Direction.values()) {
			BlockPos linkPos = source.getBlockPos().relative(side);
			if (source.getLevel().hasChunkAt(linkPos)
					&& source.getLevel().getBlockEntity(linkPos) instanceof DisplayLinkBlockEntity link
					&& source.getBlockPos().equals(link.getSourcePosition()))
				links.add(link);
		}
		return List.copyOf(links);
	}

	/** @return true when the text was delivered to the link's target in this tick. */
	public static boolean write(DisplayLinkBlockEntity link, List<String> lines) {
		if (link == null || link.getLevel() == null || link.getLevel().isClientSide || lines == null)
			return false;
		ListTag data = new ListTag();
		// Keeps at most 64 lines of at most 512 characters each, and null lines become empty.
		for (String line : lines.subList(0, Math.min(lines.size(), 64))) {
			String text = line == null ? "" : line;
			data.add(StringTag.valueOf(text.substring(0, Math.min(text.length(), 512))));
		}
		// An empty input still stores and sends one blank line.
		if (data.isEmpty())
			data.add(StringTag.valueOf(""));
		// The lines are stored before the target checks, so they stay on the link even when
		// delivery below fails and returns false.
		link.getPersistentData().put(KEY, data);
		link.setChanged();
		if (!link.getLevel().hasChunkAt(link.getTargetPosition()))
			return false;
		DisplayTarget target = DisplayTarget.get(link.getLevel(), link.getTargetPosition());
		if (target == null)
			return false;
		link.activeTarget = target;
		deliver(new DisplayLinkContext(link.getLevel(), link), target, link.targetLine);
		link.sendPulseNextSync();
		link.sendData();
		return true;
	}

	/**
	 * Returns false when the source is already SOURCE or nothing is stored. Otherwise the stored
	 * lines are sent in place of the given source's output.
	 */
	public static boolean transfer(DisplaySource source, DisplayLinkContext ctx, DisplayTarget target, int line) {
		if (source == SOURCE
				|| !ctx.blockEntity().getPersistentData().contains(KEY, Tag.TAG_LIST))
			return false;
		deliver(ctx, target, line);
		return true;
	}

	/**
	 * Swaps SOURCE in as the link's active source only for the transfer, and the finally block
	 * restores the previous one even if the transfer throws.
	 */
	private static void deliver(DisplayLinkContext ctx, DisplayTarget target, int line) {
		DisplaySource prev = ctx.blockEntity().activeSource;
		ctx.blockEntity().activeSource = SOURCE;
		try {
			SOURCE.transferData(ctx, target, line);
		} finally {
			ctx.blockEntity().activeSource = prev;
		}
	}

	/**
	 * On the server, the link then gathers data again from its normal source.
	 */
	public static void clear(DisplayLinkBlockEntity link) {
		link.getPersistentData().remove(KEY);
		link.setChanged();
		if (link.getLevel() != null && !link.getLevel().isClientSide)
			link.updateGatheredData();
	}
}
