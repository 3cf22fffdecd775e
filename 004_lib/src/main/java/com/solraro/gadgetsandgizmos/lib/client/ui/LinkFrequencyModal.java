/*
 * Holds a redstone-link frequency of two one-count stacks. It is drawn and driven by a host screen
 * that forwards rendering and input together with the screen size. The 176×155 panel shows the two
 * frequency slots, a clear area and a mirror of the player's 36 inventory slots. Clicking a
 * frequency slot drops in the held stack, clears it on a right click, or opens a nested
 * PaintedSelectionModal. Inventory clicks go through PlayerInventoryCursor. Every change reports
 * copies of both stacks through changed. While the picker is open it receives all input. Closing
 * is refused while a stack is still held.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/** Redstone-link frequency picker with two frequency slots and the player's inventory. */
public final class LinkFrequencyModal {
	private final GuiTextureRegion background;
	private final BiConsumer<ItemStack, ItemStack> changed;
	/**
	 * Always two entries, each either a one-count copy or empty, because the constructor and set
	 * cut the count.
	 */
	private final ItemStack[] frequency;
	private final GuiTextureRegion redSlot;
	private final GuiTextureRegion blueSlot;
	/**
	 * Captured once at construction; carried, close and inventory clicks all tolerate it being
	 * null.
	 */
	private final PlayerInventoryCursor inventory = PlayerInventoryCursor.current();
	private PaintedSelectionModal picker;
	/**
	 * left and top are written only by render, so hit tests use the last drawn position and render
	 * must run before input is meaningful.
	 */
	private int selected, left, top;
	private boolean open = true;
	/**
	 * Set when closing is refused, and drawn in red under the slots from then on.
	 */
	private String notice = "";

	public LinkFrequencyModal(GuiTextureRegion background, ItemStack first, ItemStack second,
			int selected, BiConsumer<ItemStack, ItemStack> changed) {
		this(background, null, null, first, second, selected, changed);
	}

	public LinkFrequencyModal(GuiTextureRegion background, GuiTextureRegion redSlot, GuiTextureRegion blueSlot,
			ItemStack first, ItemStack second, int selected, BiConsumer<ItemStack, ItemStack> changed) {
		this.background = background;
		this.redSlot = redSlot;
		this.blueSlot = blueSlot;
		frequency = new ItemStack[] {first.copyWithCount(1), second.copyWithCount(1)};
		// Out-of-range indices are pulled into range, so 5 selects the second slot and -1 the
		// first.
		this.selected = Math.clamp(selected, 0, 1);
		this.changed = changed;
	}

	public static void frame(GuiGraphics graphics, Font font, GuiTextureRegion background,
			int x, int y, String title, int color) {
		background.draw(graphics, x, y);
		GuiControlPreviews.drawFittedText(graphics, font, Component.literal(title), x + 11, y + 3, 150, 9, 0.8F, color, true);
	}

	/**
	 * Offers every catalogued registry item with the current stack preselected; the chosen entry's
	 * icon is passed on as a one-count copy, and unknown ids are ignored.
	 */
	public static PaintedSelectionModal itemPicker(Font font, ItemStack selected,
			Consumer<ItemStack> accept, Runnable closed) {
		List<PaintedSelectionModal.Entry> entries = ItemPickerScreen.registryEntries();
		return new PaintedSelectionModal(ItemPickerScreen.defaultAppearance(), font,
				Component.translatable("gadgetsngizmos.text.select_frequency_item"), entries,
				ItemPickerScreen.registrySelection(entries, selected), false, ids -> {
					if (!ids.isEmpty()) entries.stream().filter(entry -> entry.id().equals(ids.getFirst())).findFirst()
							.ifPresent(entry -> accept.accept(entry.icon().copyWithCount(1)));
				}, closed);
	}

	public boolean isOpen() { return open; }

	public void render(GuiGraphics graphics, Font font, int width, int height, int mouseX, int mouseY) {
		// Centres the fixed-size panel; a 400-wide screen gives left = 112.
		left = (width - 176) / 2;
		top = (height - 155) / 2;
		graphics.fill(0, 0, width, height, 0x99000000);
		frame(graphics, font, background, left, top, "Redstone Link Frequency", 0xFF404040);
		for (int idx = 0; idx < 2; idx++) {
			int x = left + 60 + idx * 18, y = top + 27;
			GuiTextureRegion slot = idx == 0 ? redSlot : blueSlot;
			if (slot != null) slot.draw(graphics, x - 1, y - 1, 18, 18);
			else graphics.fill(x - 1, y - 1, x + 17, y + 17, idx == 0 ? 0xFF963A48 : 0xFF4164AB);
			if (!frequency[idx].isEmpty()) graphics.renderItem(frequency[idx], x, y);
		}
		graphics.drawString(font, "Inventory", left + 7, top + 61, 0xFF404040, false);
		LocalPlayer player = Minecraft.getInstance().player;
		if (player != null) for (int idx = 0; idx < 36; idx++) {
			// Display indices 0–26 show inventory slots 9–35 and 27–35 show slots 0–8, with a
			// 4-pixel gap above that last row; index 27 is slot 0 at the start of the fourth row.
			int slot = idx < 27 ? idx + 9 : idx - 27;
			int x = left + 7 + idx % 9 * 18, y = top + 73 + idx / 9 * 18 + (idx >= 27 ? 4 : 0);
			ItemStack stack = player.getInventory().getItem(slot);
			if (stack.isEmpty()) continue;
			graphics.renderItem(stack, x, y);
			graphics.renderItemDecorations(font, stack, x, y);
			// Tooltips appear only when no picker is open and nothing is held, so they never cover
			// a dragged stack or the picker.
			if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16 && picker == null && carried().isEmpty()) graphics.renderTooltip(font, stack, mouseX, mouseY);
		}
		if (!notice.isBlank()) GuiControlPreviews.drawFittedText(graphics, font, Component.literal(notice), left + 5, top + 49, 166, 10, 0.7F, 0xFFFF8080, true);
		// The held stack follows the cursor at z 300 unless the host screen already draws it.
		if (picker == null && !carried().isEmpty() && !inventory.renderedByHost()) {
			graphics.pose().pushPose();
			graphics.pose().translate(0, 0, 300);
			try {
				graphics.renderItem(carried(), mouseX - 8, mouseY - 8);
				graphics.renderItemDecorations(font, carried(), mouseX - 8, mouseY - 8);
			} finally { graphics.pose().popPose(); }
		}
		// The picker is drawn last at z 200 so it covers the panel and the held stack.
		if (picker != null) {
			graphics.pose().pushPose();
			graphics.pose().translate(0, 0, 200);
			try { picker.render(graphics, font, width, height, mouseX, mouseY); }
			finally { graphics.pose().popPose(); }
		}
	}

	public boolean mouseClicked(Font font, int width, int height, double x, double y, int button) {
		// While the picker is open it gets every click, and the click is consumed here regardless
		// of its result.
		if (picker != null) {
			picker.mouseClicked(width, height, x, y, button);
			return true;
		}
		// Clicking a slot makes it the selected one first, so set, the clear action and the picker
		// all write into that slot; the picker's close callback clears the field so input returns
		// to the panel.
		for (int idx = 0; idx < 2; idx++) if (inside(x, y, left + 59 + idx * 18, top + 26, 18, 18)) {
			selected = idx;
			if (!carried().isEmpty()) set(carried());
			else if (button == 1) set(ItemStack.EMPTY);
			else picker = itemPicker(font, frequency[idx], this::set, () -> picker = null);
			return true;
		}
		// The 18×18 area to the right of the two slots empties both and reports the empty pair.
		if (inside(x, y, left + 98, top + 26, 18, 18)) {
			frequency[0] = frequency[1] = ItemStack.EMPTY;
			changed.accept(ItemStack.EMPTY, ItemStack.EMPTY);
			return true;
		}
		LocalPlayer player = Minecraft.getInstance().player;
		if (player != null) for (int idx = 0; idx < 36; idx++) {
			int slot = idx < 27 ? idx + 9 : idx - 27;
			// The display index is converted back to the real inventory slot before the cursor
			// handles the click with the same button.
			if (inside(x, y, left + 7 + idx % 9 * 18, top + 73 + idx / 9 * 18 + (idx >= 27 ? 4 : 0), 16, 16)) {
				if (inventory != null) inventory.click(slot, button);
				return true;
			}
		}
		// Clicks outside the panel try to close it; every click is consumed so nothing reaches the
		// host underneath.
		if (!inside(x, y, left, top, 176, 155)) close();
		return true;
	}

	private void set(ItemStack stack) {
		// Stores a one-count copy in the selected slot and hands the listener fresh copies, so the
		// listener cannot change the stored stacks.
		frequency[selected] = stack.copyWithCount(1);
		changed.accept(frequency[0].copy(), frequency[1].copy());
	}

	public boolean keyPressed(int key, int scan, int modifiers) {
		if (picker != null) return picker.keyPressed(key, scan, modifiers);
		// Without a picker, two key codes try to close the panel and every key is consumed.
		if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_ENTER) close();
		return true;
	}
	public boolean charTyped(char ch, int modifiers) { return picker != null && picker.charTyped(ch, modifiers); }
	public boolean mouseScrolled(double amount) { return picker != null && picker.mouseScrolled(amount); }
	public boolean mouseDragged(int width, int height, double y, int button) { return picker != null && picker.mouseDragged(width, height, y, button); }
	public boolean mouseReleased() { return picker != null && picker.mouseReleased(); }
	/**
	 * Releasing the left or right button over a frequency slot while holding a stack drops that
	 * stack in, which makes drag-and-drop work; other releases do nothing.
	 */
	public boolean mouseReleased(double x, double y, int button) {
		if (picker != null) return picker.mouseReleased();
		if (carried().isEmpty() || (button != 0 && button != 1)) return true;
		for (int idx = 0; idx < 2; idx++) if (inside(x, y, left + 59 + idx * 18, top + 26, 18, 18)) {
			selected = idx;
			set(carried());
			return true;
		}
		return true;
	}
	private ItemStack carried() { return inventory == null ? ItemStack.EMPTY : inventory.carried(); }

	private void close() {
		// Closing succeeds only when there is no cursor or the held stack could be returned;
		// otherwise the panel stays open and shows the notice.
		if (inventory == null || inventory.returnCarried()) open = false;
		else notice = "Return held items to inventory first";
	}

	private static boolean inside(double x, double y, int left, int top, int width, int height) {
		// Left and top edges are inside and right and bottom edges are outside, so neighbouring
		// 18-pixel slots never both match.
		return x >= left && x < left + width && y >= top && y < top + height;
	}
}
