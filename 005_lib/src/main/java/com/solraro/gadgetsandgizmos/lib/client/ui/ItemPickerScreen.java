/*
 * Full-screen wrapper around a PaintedSelectionModal with two modes. It can list every registered
 * item allowed by a predicate and report the chosen item's registry id, or list a deduplicated set
 * of supplied stacks and report a single-count copy of the chosen one. The public constructors
 * choose registry mode, and the static inventory factory chooses stack mode; later code tells the
 * modes apart by whether inventory and acceptStack are set. init builds the entries once and maps
 * each entry id to its stack, and the modal's callback looks the chosen id up in that map. All
 * input goes to the modal, and after clicks and key presses the screen returns to the parent once
 * the modal reports it has closed.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.item.RegisteredItemCatalog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Item/block picker screen backed by a {@link PaintedSelectionModal}. It either lists registered items
 * and returns an item id, or lists given stacks and returns the chosen stack.
 */
public final class ItemPickerScreen extends Screen {
    /**
     * Shared by every picker; setDefaultAppearance affects only pickers whose init runs
     * afterwards, because the value is read when the modal is built.
     */
    private static PaintedSelectionModal.Appearance defaultAppearance =
            PaintedSelectionModal.Appearance.standard("gadgetsngizmos");

    private final Screen parent;
    private final ResourceLocation selected;
    private final Consumer<ResourceLocation> accept;
    private final Predicate<ItemStack> allowed;
    private List<ItemStack> inventory;
    private ItemStack initialStack = ItemStack.EMPTY;
    private Consumer<ItemStack> acceptStack;
    private PaintedSelectionModal modal;
    /**
     * Keyed by entry id: registry id strings in registry mode, and "inventory:" indexes in stack
     * mode.
     */
    private final Map<String, ItemStack> stacks = new LinkedHashMap<>();

    public ItemPickerScreen(Screen parent, ResourceLocation selected, Consumer<ResourceLocation> accept) {
        this(parent, selected, accept, ignored -> true, "Select Item / Block");
    }

    public ItemPickerScreen(Screen parent, ResourceLocation selected, Consumer<ResourceLocation> accept,
            Predicate<ItemStack> allowed, String title) {
        super(Component.literal(title));
        this.parent = parent;
        this.selected = selected;
        this.accept = Objects.requireNonNull(accept);
        this.allowed = Objects.requireNonNull(allowed);
    }

    private ItemPickerScreen(Screen parent, List<ItemStack> inventory, ItemStack selected,
            Consumer<ItemStack> accept, String title) {
        // Delegates with a null selected id and a no-op id consumer; acceptStack being set is what
        // later makes the modal callback report a stack instead of an id.
        this(parent, null, ignored -> { }, ignored -> true, title);
        // Empty stacks are dropped and the rest reduced to count 1 here; duplicates are merged
        // later by inventoryEntries during init.
        this.inventory = inventory.stream().filter(stack -> !stack.isEmpty())
                .map(stack -> stack.copyWithCount(1)).toList();
        // Copied so later changes to the caller's stack do not change which row starts selected.
        this.initialStack = selected.copy();
        this.acceptStack = Objects.requireNonNull(accept);
    }

    public static void setDefaultAppearance(PaintedSelectionModal.Appearance appearance) {
        defaultAppearance = Objects.requireNonNull(appearance);
    }

    public static PaintedSelectionModal.Appearance defaultAppearance() { return defaultAppearance; }

    /** Creates a picker over the given stacks that returns the chosen stack. */
    public static ItemPickerScreen inventory(Screen parent, List<ItemStack> choices,
            ItemStack selected, Consumer<ItemStack> accept, String title) {
        return new ItemPickerScreen(parent, choices, selected, accept, title);
    }

    /** Entries for every registered item, sorted by display name. */
    public static List<PaintedSelectionModal.Entry> registryEntries() {
        return registryEntries(ignored -> true);
    }

    /** Registry entries limited to the stacks accepted by the given predicate. */
    public static List<PaintedSelectionModal.Entry> registryEntries(Predicate<ItemStack> allowed) {
        Objects.requireNonNull(allowed);
        // Each catalog item is wrapped in a default stack before filtering so the predicate can
        // test it as a stack. Sorting is case-insensitive on the hover name, and ties keep catalog
        // order because sorting an ordered stream is stable.
        return RegisteredItemCatalog.items().stream()
                .map(ItemStack::new).filter(allowed)
                .sorted(Comparator.comparing((ItemStack stack) -> stack.getHoverName().getString(),
                        String.CASE_INSENSITIVE_ORDER))
                .map(stack -> PaintedSelectionModal.Entry.item(
                        BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), stack))
                .toList();
    }

    public static List<String> registrySelection(List<PaintedSelectionModal.Entry> entries,
            ItemStack selected) {
        // An empty stack selects nothing; otherwise at most one entry whose id equals the item's
        // id is selected, so an item that the predicate filtered out also selects nothing.
        if (selected.isEmpty()) return List.of();
        String id = BuiltInRegistries.ITEM.getKey(selected.getItem()).toString();
        return entries.stream().filter(entry -> entry.id().equals(id))
                .map(PaintedSelectionModal.Entry::id).limit(1).toList();
    }

    /**
     * Encodes the given stacks, one entry per distinct item and components.
     * These entries use `inventory:` IDs that are converted back to `ItemStack`,
     * never used as registry IDs.
     */
    public static List<PaintedSelectionModal.Entry> inventoryEntries(List<ItemStack> choices) {
        List<ItemStack> unique = new ArrayList<>();
        for (ItemStack stack : choices) {
            // Duplicates are compared by item and components only, so stacks that differ just in
            // count collapse into the first one seen; the linear scan is quadratic in the number
            // of distinct stacks.
            if (stack.isEmpty() || unique.stream().anyMatch(prior ->
                    ItemStack.isSameItemSameComponents(prior, stack))) continue;
            unique.add(stack.copyWithCount(1));
        }
        // Sorting happens before numbering, so "inventory:0" is the alphabetically first stack
        // rather than the first one given; for example, choices [Stone, Apple] yield Apple as
        // inventory:0 and Stone as inventory:1.
        unique.sort(Comparator.comparing(ItemStack::getHoverName,
                Comparator.comparing(Component::getString, String.CASE_INSENSITIVE_ORDER)));
        List<PaintedSelectionModal.Entry> entries = new ArrayList<>();
        for (int idx = 0; idx < unique.size(); idx++) {
            entries.add(PaintedSelectionModal.Entry.item("inventory:" + idx, unique.get(idx)));
        }
        return List.copyOf(entries);
    }

    /** Selects the exact shown inventory stack, or no row for an empty-hand selection. */
    public static List<String> inventorySelection(List<PaintedSelectionModal.Entry> entries,
            ItemStack selected) {
        // Matching ignores count and compares item and components against each entry's icon,
        // taking the first match in sorted order.
        return entries.stream()
                .filter(entry -> ItemStack.isSameItemSameComponents(entry.icon(), selected))
                .map(PaintedSelectionModal.Entry::id).limit(1).toList();
    }

    @Override
    protected void init() {
        // init runs again whenever the screen is resized; keeping the existing modal preserves its
        // state and avoids rebuilding the entries and the stack map.
        if (modal != null) return;
        List<PaintedSelectionModal.Entry> entries = inventory == null
                ? registryEntries(allowed) : inventoryEntries(inventory);
        // Single-count copies of the icons are what selection hands back, so callers never receive
        // an entry's own icon object.
        entries.forEach(entry -> stacks.put(entry.id(), entry.icon().copyWithCount(1)));
        List<String> initial = inventory == null
                ? (selected == null ? List.of() : List.of(selected.toString()))
                : inventorySelection(entries, initialStack);
        this.modal = new PaintedSelectionModal(defaultAppearance, font, title, entries, initial, false,
                selectedEntries -> {
                    // Only the first selected id is used, and an empty selection reports nothing.
                    if (selectedEntries.isEmpty()) return;
                    ItemStack chosen = stacks.get(selectedEntries.getFirst());
                    // An id with no recorded stack is ignored rather than reported.
                    if (chosen == null) return;
                    // Stack mode reports a fresh count-1 copy; registry mode maps the stack back
                    // to its item's registry id.
                    if (acceptStack != null) acceptStack.accept(chosen.copyWithCount(1));
                    else accept.accept(BuiltInRegistries.ITEM.getKey(chosen.getItem()));
                }, () -> { });
    }

    /**
     * Left empty because the modal draws the whole screen.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        modal.render(graphics, font, width, height, mouseX, mouseY);
    }
    @Override public boolean mouseClicked(double x, double y, int button) {
        // The modal's own result is ignored; the screen always claims the click and then checks
        // whether the click closed the modal.
        modal.mouseClicked(width, height, x, y, button);
        returnIfClosed();
        return true;
    }
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // Only the vertical position is forwarded to the modal.
        return modal.mouseDragged(width, height, y, button);
    }
    @Override public boolean mouseReleased(double x, double y, int button) { return modal.mouseReleased(); }
    @Override public boolean mouseScrolled(double x, double y, double sx, double sy) {
        return modal.mouseScrolled(sy);
    }
    @Override public boolean charTyped(char ch, int modifiers) { return modal.charTyped(ch, modifiers); }
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        modal.keyPressed(key, scan, modifiers);
        returnIfClosed();
        return true;
    }
    @Override public void onClose() {
        if (modal != null) modal.close();
        // Closing returns to the parent screen rather than leaving no screen open.
        minecraft.setScreen(parent);
    }
    @Override public void removed() {
        // Also closing the modal here covers the case where another screen replaces this one
        // without onClose being called.
        if (modal != null) modal.close();
        super.removed();
    }
    @Override public boolean isPauseScreen() { return false; }
    private void returnIfClosed() {
        // Called after clicks and key presses, the two events that can close the modal.
        if (!modal.isOpen()) minecraft.setScreen(parent);
    }
}
