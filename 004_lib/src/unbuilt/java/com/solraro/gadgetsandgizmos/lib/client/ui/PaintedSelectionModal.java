/*
 * Shows a centered picker over a darkened screen, with a scaled panel holding a title, close and
 * accept controls, a footer, and a searchable grid of entries handled by PaintedSelectionGrid. The
 * chosen entries are kept as an ordered set of ids. A click on a grid card toggles its id in
 * multiple mode, or replaces the lone id in single mode. Each input method rebuilds the same
 * canvas transform from the screen size, so panel-local hit tests match what was drawn. Accept or
 * close clears the open flag once, and from then on every handler does nothing; accept hands over
 * the ids before the closed callback runs.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/** Centered search picker drawn on a scaled canvas. */
public final class PaintedSelectionModal implements AutoCloseable {
    private final Appearance appearance;
    private final Component title;
    private final PaintedSelectionGrid<Entry> grid;
    /**
     * Insertion order is kept, so selectedIds lists ids in the order they were first given or
     * picked, and a repeated id counts once.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private final boolean multiple;
    private final Consumer<List<String>> accepted;
    private final Runnable closed;
    /**
     * Only accept and close change this flag, and nothing sets it back to true, so one modal
     * serves a single pick.
     */
    private boolean open = true;

    public PaintedSelectionModal(
            Appearance appearance,
            Font font,
            Component title,
            List<Entry> entries,
            Collection<String> initial,
            boolean multiple,
            Consumer<List<String>> accepted,
            Runnable closed) {
        this.appearance = Objects.requireNonNull(appearance);
        this.title = Objects.requireNonNull(title);
        this.multiple = multiple;
        this.accepted = Objects.requireNonNull(accepted);
        this.closed = Objects.requireNonNull(closed);
        // Null and blank initial ids are dropped before the single-mode check, so the check counts
        // distinct ids only: two equal ids still pass, but two different ones throw.
        initial.stream().filter(id -> id != null && !id.isBlank()).forEach(selected::add);
        if (!multiple && selected.size() > 1) {
            throw new IllegalArgumentException("Single selectors accept one initial entry");
        }
        // The grid is opened, then filled, then asked to bring a selected entry into view;
        // ensureVisible comes after setEntries so its test runs against the entries just set.
        grid = new PaintedSelectionGrid<>(appearance.grid(), Entry::label, Entry::icon, Entry::tooltip, Entry::searchable);
        grid.open(font);
        grid.setEntries(entries);
        grid.ensureVisible(entry -> selected.contains(entry.id()));
    }

    public boolean isOpen() {
        return open;
    }

    public List<String> selectedIds() {
        // Returns an immutable snapshot, so later toggles do not change a list already handed out.
        return List.copyOf(selected);
    }

    /**
     * Returns this so the call can be chained straight after the constructor.
     */
    public PaintedSelectionModal withThumbnails(PaintedSelectionGrid.ThumbnailRenderer<Entry> renderer) {
        grid.withThumbnails(renderer);
        return this;
    }

    /**
     * The selected ids are left as they are, even if the new entries no longer contain some of
     * them.
     */
    public void setEntries(List<Entry> entries) {
        grid.setEntries(entries);
    }

    public void render(GuiGraphics graphics, Font font, int width, int height, int mouseX, int mouseY) {
        if (!open) {
            return;
        }
        // The mouse is turned into panel-local coordinates for the hover tests below, while
        // grid.render is given the raw mouse and the transform instead.
        GuiCanvasTransform transform = transform(width, height);
        double x = transform.localX(mouseX);
        double y = transform.localY(mouseY);
        // The backdrop is filled before the pose is pushed, so it covers the whole screen and is
        // not scaled.
        graphics.fill(0, 0, width, height, 0xA8000000);
        graphics.pose().pushPose();
        // The finally block pops the pose even if a draw call throws, so the grid and tooltips
        // below are not drawn with a leftover transform.
        try {
            graphics.pose().translate(transform.x(), transform.y(), 0.0F);
            graphics.pose().scale(transform.scale(), transform.scale(), 1.0F);
            appearance.panel().draw(graphics, 0, 0);
            text(graphics, font, title, appearance.title(), 1.0F, 0xFFFFFFFF);
            text(graphics, font, Component.literal("x"), appearance.close(), 0.8F, 0xFFFFFFFF);
            PaintedListModal.Region accept = appearance.accept();
            // The accept button reuses the grid card's tick texture, stretched to the accept
            // region.
            appearance.grid().card().tick().draw(graphics, accept.x(), accept.y(), accept.width(), accept.height());
            // The count covers every selected id, including ids that no current entry matches.
            text(graphics, font, Component.literal(selected.size() + " selected  |  @mod  #tag  -exclude  | alternatives"), appearance.footer(), 0.6F, 0xFF303030);
            for (PaintedListModal.Region action : List.of(appearance.accept(), appearance.close())) {
                if (action.contains(x, y)) {
                    graphics.fill(action.x(), action.y(), action.right(), action.bottom(), 0x22FFFFFF);
                }
            }
        } finally {
            graphics.pose().popPose();
        }
        // The grid is drawn after the pose is popped, because it takes the transform and the raw
        // mouse position itself.
        grid.render(graphics, font, transform, mouseX, mouseY, entry -> selected.contains(entry.id()),
                Component.translatable("gadgetsngizmos.text.no_matching_entries"));
        // Tooltips are drawn last so they sit above the grid.
        if (appearance.accept().contains(x, y)) {
            graphics.renderTooltip(font, Component.translatable("gadgetsngizmos.text.accept_selection"), mouseX, mouseY);
        } else if (appearance.close().contains(x, y)) {
            graphics.renderTooltip(font, Component.translatable("gadgetsngizmos.text.cancel"), mouseX, mouseY);
        }
    }

    public boolean mouseClicked(int width, int height, double x, double y, int button) {
        if (!open) {
            return false;
        }
        // Other buttons are swallowed: the method returns true without acting, so the click does
        // not reach whatever lies behind the modal.
        if (button != 0) {
            return true;
        }
        GuiCanvasTransform transform = transform(width, height);
        double localX = transform.localX(x);
        double localY = transform.localY(y);
        // Close is tested before accept, and both before the grid, so a click in either control
        // region never reaches a card.
        if (appearance.close().contains(localX, localY)) {
            close();
            return true;
        }
        if (appearance.accept().contains(localX, localY)) {
            accept();
            return true;
        }
        // The grid gets raw coordinates plus the transform. In multiple mode, starting from {a},
        // clicking a leaves {} and clicking b gives {a, b}. In single mode, clicking b always
        // gives {b}.
        return grid.mouseClicked(transform, x, y, button, entry -> {
            if (multiple) {
                if (!selected.remove(entry.id())) {
                    selected.add(entry.id());
                }
            } else {
                selected.clear();
                selected.add(entry.id());
            }
        });
    }

    public boolean mouseDragged(int width, int height, double y, int button) {
        if (open) {
            grid.mouseDragged(transform(width, height), y, button);
        }
        return open;
    }

    /**
     * The release is forwarded even after closing, so a drag in progress in the grid is always
     * ended.
     */
    public boolean mouseReleased() {
        grid.mouseReleased();
        return open;
    }

    public boolean mouseScrolled(double amount) {
        if (open) {
            grid.mouseScrolled(amount);
        }
        return open;
    }

    public boolean charTyped(char ch, int modifiers) {
        if (open) {
            grid.charTyped(ch, modifiers);
        }
        return open;
    }

    /**
     * While the modal is open, every key is reported as handled, so keys never fall through to the
     * screen.
     */
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (!open) {
            return false;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            close();
        } else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            accept();
        } else if (key == GLFW.GLFW_KEY_TAB) {
            // Tab moves focus to the search field instead of being passed to the grid.
            grid.setSearchFocused(true);
        } else {
            grid.keyPressed(key, scan, modifiers);
        }
        return true;
    }

    /**
     * Open is cleared before the callback runs, so an accept or close called from inside the
     * callback is ignored. The finally block makes sure closed still runs if accepted throws.
     */
    public void accept() {
        if (!open) {
            return;
        }
        open = false;
        // Ends any grid drag left over from the click that triggered acceptance.
        grid.mouseReleased();
        try {
            accepted.accept(selectedIds());
        } finally {
            closed.run();
        }
    }

    /**
     * Runs only the closed callback; accepted is never called, so the current selection is not
     * reported.
     */
    @Override
    public void close() {
        if (!open) {
            return;
        }
        open = false;
        grid.mouseReleased();
        closed.run();
    }

    /**
     * Rebuilt on every call, so a window resize between events takes effect at once for both
     * drawing and hit tests.
     */
    private GuiCanvasTransform transform(int width, int height) {
        return GuiCanvasTransform.fit(appearance.panel().width(), appearance.panel().height(), width, height, 8, 2.0F);
    }

    /**
     * Fits the text into a panel region at the given scale.
     */
    private static void text(GuiGraphics graphics, Font font, Component value, PaintedListModal.Region bounds, float scale, int color) {
        GuiControlPreviews.drawFittedText(graphics, font, value, bounds.x(), bounds.y(), bounds.width(), bounds.height(), scale, color, true);
    }

    /** One selectable choice, identified by its id. */
    public record Entry(String id, Component label, ItemStack icon, ItemSearchQuery.Entry searchable, List<Component> tooltip) {
        /**
         * The icon is copied, so later changes to the caller's stack do not show here. List.copyOf
         * gives an immutable tooltip and rejects a null list or null elements.
         */
        public Entry {
            Objects.requireNonNull(id);
            Objects.requireNonNull(label);
            Objects.requireNonNull(searchable);
            icon = Objects.requireNonNull(icon).copy();
            tooltip = List.copyOf(tooltip);
        }

        /**
         * The label and the first tooltip line come from the stack's hover name, and the second
         * tooltip line is the item's registry key.
         */
        public static Entry item(String id, ItemStack stack) {
            ResourceLocation item = BuiltInRegistries.ITEM.getKey(stack.getItem());
            return new Entry(id, stack.getHoverName(), stack,
                    ItemSearchQuery.item(item, stack),
                    List.of(stack.getHoverName(), Component.literal(item.toString())));
        }
    }

    public record Appearance(
            GuiTextureRegion panel,
            PaintedSelectionGrid.Appearance grid,
            PaintedListModal.Region title,
            PaintedListModal.Region footer,
            PaintedListModal.Region accept,
            PaintedListModal.Region close) {
        /**
         * Every control region, including the grid's own grid, search and scrollbar regions, must
         * lie within the panel: a negative origin or an edge past the panel's width or height
         * throws.
         */
        public Appearance {
            Objects.requireNonNull(panel);
            Objects.requireNonNull(grid);
            for (PaintedListModal.Region region : List.of(grid.grid(), grid.search(), grid.scrollbar(), title, footer, accept, close)) {
                if (region.x() < 0 || region.y() < 0
                        || region.right() > panel.width() || region.bottom() > panel.height()) {
                    throw new IllegalArgumentException("Selection controls must fit inside their panel");
                }
            }
        }

        /**
         * Builds the layout for a 280 by 240 panel texture in the given namespace. The tick is a 9
         * by 9 cut from a shared template texture. Each region fits, for example the scrollbar at
         * 271 plus 3 reaches 274, inside the 280 width.
         */
        public static Appearance standard(String namespace) {
            GuiTextureRegion panel = new GuiTextureRegion(
                    ResourceLocation.fromNamespaceAndPath(namespace, "textures/gui/modals/generic_select_with_search_modal.png"),
                    280, 240, 0, 0, 280, 240);
            GuiTextureRegion entry = new GuiTextureRegion(
                    ResourceLocation.fromNamespaceAndPath(namespace, "textures/gui/modals/select_button_square.png"),
                    72, 66, 0, 0, 72, 66);
            GuiTextureRegion tick = new GuiTextureRegion(
                    ResourceLocation.fromNamespaceAndPath(namespace, "textures/gui/template.png"),
                    508, 268, 228, 163, 9, 9);
            PaintedSelectionGrid.Appearance grid = new PaintedSelectionGrid.Appearance(
                    new PaintedSelectionGrid.CardAppearance(
                            entry, tick, new PaintedListModal.Region(6, 12, 8, 8),
                            new PaintedListModal.Region(32, 6, 16, 16),
                            new PaintedListModal.Region(9, 44, 54, 14)),
                    new PaintedListModal.Region(8, 47, 261, 172),
                    new PaintedListModal.Region(133, 24, 139, 14),
                    new PaintedListModal.Region(271, 47, 3, 172));
            return new Appearance(panel, grid,
                    new PaintedListModal.Region(5, 1, 257, 12),
                    new PaintedListModal.Region(5, 228, 251, 10),
                    new PaintedListModal.Region(264, 228, 9, 9),
                    new PaintedListModal.Region(264, 1, 10, 12));
        }
    }
}
