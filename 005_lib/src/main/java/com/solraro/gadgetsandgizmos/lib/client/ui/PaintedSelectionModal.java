/*
 * Shows a modal panel that lets the user pick one or many string ids from a searchable painted
 * grid, then reports the choice once. Mouse and key events arrive in screen coordinates. They are
 * mapped into panel-local space through a transform recomputed from the current screen size, then
 * split between the panel's own accept and close controls and the grid. The selection lives in an
 * insertion-ordered set shared by rendering, clicks and the final callback. Accepting or closing
 * shuts the modal exactly once; after that the handlers ignore input and the closed callback has
 * already run.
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

/** Modal single- or multi-select list built from painted controls. */
public final class PaintedSelectionModal implements AutoCloseable {
    private final Appearance appearance;
    private final Component title;
    private final PaintedSelectionGrid<Entry> grid;
    /**
     * Insertion-ordered and duplicate-free, so selectedIds reports ids in the order they were
     * first chosen and a repeated id counts once.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private final boolean multiple;
    private final Consumer<List<String>> accepted;
    private final Runnable closed;
    /**
     * Becomes false on accept or close and never turns true again; most handlers check it first.
     */
    private boolean open = true;

    public PaintedSelectionModal(Appearance appearance, Font font, Component title, List<Entry> entries,
            Collection<String> initial, boolean multiple, Consumer<List<String>> accepted, Runnable closed) {
        this.appearance = Objects.requireNonNull(appearance);
        this.title = Objects.requireNonNull(title);
        this.multiple = multiple;
        this.accepted = Objects.requireNonNull(accepted);
        this.closed = Objects.requireNonNull(closed);
        // Null and blank ids are dropped before the single-select check, and the set collapses
        // duplicates, so an initial list of "a", "a", "" is still a valid single selection.
        initial.stream()
                .filter(id -> id != null && !id.isBlank())
                .forEach(this.selected::add);
        if (!multiple && this.selected.size() > 1) {
            throw new IllegalArgumentException("Single selectors accept one initial entry");
        }
        // The grid is given accessors from Entry, opened with the font and filled with entries,
        // and only then asked to bring already selected entries into view, since it needs the
        // entries to find them.
        this.grid = new PaintedSelectionGrid<>(appearance.grid(), Entry::label, Entry::icon, Entry::tooltip,
                Entry::searchable);
        this.grid.open(font);
        this.grid.setEntries(entries);
        this.grid.ensureVisible(entry -> this.selected.contains(entry.id()));
    }

    public boolean isOpen() {
        return open;
    }

    public List<String> selectedIds() {
        // Returns an immutable snapshot so callers cannot change the live selection.
        return List.copyOf(selected);
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public PaintedSelectionModal withThumbnails(PaintedSelectionGrid.ThumbnailRenderer<Entry> renderer) {
        grid.withThumbnails(renderer);
        return this;
    }

    public void setEntries(List<Entry> entries) {
        grid.setEntries(entries);
    }

    public void render(GuiGraphics graphics, Font font, int width, int height, int mouseX, int mouseY) {
        if (!open) {
            return;
        }
        // Mouse position is converted to panel-local coordinates for hit-testing the accept and
        // close regions, which are defined relative to the panel.
        GuiCanvasTransform transform = transform(width, height);
        double x = transform.localX(mouseX);
        double y = transform.localY(mouseY);
        // Covers the whole screen in unscaled screen pixels before the panel is drawn.
        graphics.fill(0, 0, width, height, 0xA8000000);
        graphics.pose().pushPose();
        // Panel, labels and hover highlights are drawn under the translated and scaled pose so
        // their panel-local coordinates land on screen; the finally keeps the pose stack balanced
        // if drawing throws.
        try {
            graphics.pose().translate(transform.x(), transform.y(), 0);
            graphics.pose().scale(transform.scale(), transform.scale(), 1.0F);
            appearance.panel().draw(graphics, 0, 0);
            UiRegions.mark(graphics, "", 0, 0, appearance.panel().width(), appearance.panel().height());
            UiRegions.mark(graphics, "accept", appearance.accept().x(), appearance.accept().y(),
                    appearance.accept().width(), appearance.accept().height());
            UiRegions.mark(graphics, "close", appearance.close().x(), appearance.close().y(),
                    appearance.close().width(), appearance.close().height());
            text(graphics, font, title, appearance.title(), 1.0F, 0xFFFFFFFF);
            text(graphics, font, Component.literal("x"), appearance.close(), 0.8F, 0xFFFFFFFF);
            PaintedListModal.Region accept = appearance.accept();
            appearance.grid().card().tick().draw(graphics, accept.x(), accept.y(), accept.width(), accept.height());
            // Footer shows the live selection count plus the search syntax hints for the grid's
            // query field.
            text(graphics, font, Component.literal(selected.size()
                    + " selected  |  @mod  #tag  -exclude  | alternatives"), appearance.footer(), 0.6F, 0xFF303030);
            // Hover highlight for whichever of accept and close is under the cursor, using the
            // local coordinates computed above.
            for (PaintedListModal.Region action : List.of(appearance.accept(), appearance.close())) {
                if (action.contains(x, y)) {
                    graphics.fill(action.x(), action.y(), action.right(), action.bottom(), 0x22FFFFFF);
                }
            }
        } finally {
            graphics.pose().popPose();
        }
        // Drawn after the pose is popped: the grid receives the same transform and the raw mouse
        // position and does its own mapping, marking an entry as selected while its id is in the
        // set.
        grid.render(graphics, font, transform, mouseX, mouseY,
                entry -> selected.contains(entry.id()),
                Component.translatable("gadgetsngizmos.text.no_matching_entries"));
        // Tooltips come last and use screen coordinates so they appear above both the panel and
        // the grid.
        if (appearance.accept().contains(x, y)) {
            graphics.renderTooltip(font, Component.translatable("gadgetsngizmos.text.accept_selection"),
                    mouseX, mouseY);
        } else if (appearance.close().contains(x, y)) {
            graphics.renderTooltip(font, Component.translatable("gadgetsngizmos.text.cancel"), mouseX, mouseY);
        }
    }

    public boolean mouseClicked(int width, int height, double x, double y, int button) {
        if (!open) {
            return false;
        }
        // Non-left buttons are swallowed while open so they don't reach whatever is behind the
        // modal.
        if (button != 0) {
            return true;
        }
        GuiCanvasTransform t = transform(width, height);
        double localX = t.localX(x);
        double localY = t.localY(y);
        // Close is tested before accept, so a click where the two regions overlapped would cancel.
        if (appearance.close().contains(localX, localY)) {
            close();
            return true;
        }
        if (appearance.accept().contains(localX, localY)) {
            accept();
            return true;
        }
        // The grid takes screen coordinates plus the transform and calls back with the clicked
        // entry. In multi mode a click toggles: remove returns false when the id was absent, and
        // then it is added. In single mode the set is cleared first, so it holds exactly the last
        // clicked id.
        return grid.mouseClicked(t, x, y, button, entry -> {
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

    /**
     * These handlers return open, so the modal consumes events only while it is showing.
     */
    public boolean mouseDragged(int width, int height, double y, int button) {
        if (open) {
            grid.mouseDragged(transform(width, height), y, button);
        }
        return open;
    }

    /**
     * Forwards the release even when closed, so a drag that began before closing is still ended.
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
     * Escape cancels, Enter or keypad Enter accepts, Tab focuses the search field, and any other
     * key goes to the grid; every key is consumed while open.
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
            grid.setSearchFocused(true);
        } else {
            grid.keyPressed(key, scan, modifiers);
        }
        return true;
    }

    public void accept() {
        if (!open) {
            return;
        }
        // Marked closed before the callbacks run, so a nested accept or close triggered from
        // inside them returns early instead of reporting twice; the grid's drag state is cleared
        // too.
        open = false;
        grid.mouseReleased();
        // The closed callback runs even when the accepted callback throws, so the owner always
        // learns the modal is gone.
        try {
            accepted.accept(selectedIds());
        } finally {
            closed.run();
        }
    }

    /**
     * Cancel path: the same shutdown as accept but without the accepted callback, so leaving a
     * try-with-resources block cancels a modal that is still open.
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
     * Recomputed on every call from the current screen size, so render and input always share one
     * mapping, including after a resize.
     */
    private GuiCanvasTransform transform(int width, int height) {
        return GuiCanvasTransform.fit(appearance.panel().width(), appearance.panel().height(),
                width, height, 8, 2.0F);
    }

    /**
     * Draws text fitted into one panel-local region at the given scale and colour.
     */
    private static void text(GuiGraphics graphics, Font font, Component val,
            PaintedListModal.Region bounds, float scale, int color) {
        GuiControlPreviews.drawFittedText(graphics, font, val, bounds.x(), bounds.y(), bounds.width(),
                bounds.height(), scale, color, true);
    }

    /**
     * One selectable card: id is what the callbacks report, label and icon are shown on the card,
     * searchable feeds the grid's query matching, and tooltip is shown on hover.
     */
    public record Entry(String id, Component label, ItemStack icon, ItemSearchQuery.Entry searchable,
            List<Component> tooltip) {
        public Entry {
            Objects.requireNonNull(id);
            Objects.requireNonNull(label);
            Objects.requireNonNull(searchable);
            // The icon is copied and the tooltip list made immutable, so later changes to the
            // caller's stack or list don't show in the modal; List.copyOf also rejects null
            // tooltip lines.
            icon = Objects.requireNonNull(icon).copy();
            tooltip = List.copyOf(tooltip);
        }

        /**
         * Builds an entry from an item stack, using the stack's display name as label and a
         * tooltip of that name followed by the item's registry key.
         */
        public static Entry item(String id, ItemStack stack) {
            ResourceLocation item = BuiltInRegistries.ITEM.getKey(stack.getItem());
            return new Entry(id, stack.getHoverName(), stack,
                    ItemSearchQuery.item(item, stack),
                    List.of(stack.getHoverName(), Component.literal(item.toString())));
        }
    }

    public record Appearance(GuiTextureRegion panel, PaintedSelectionGrid.Appearance grid,
            PaintedListModal.Region title, PaintedListModal.Region footer,
            PaintedListModal.Region accept, PaintedListModal.Region close) {
        public Appearance {
            Objects.requireNonNull(panel);
            Objects.requireNonNull(grid);
            // Every control region, including the grid's own grid, search and scrollbar regions,
            // must start at or after 0 and end within the panel's width and height. For example, a
            // region at x 270 with width 20 against a 280-wide panel ends at 290 and throws.
            for (PaintedListModal.Region region : List.of(grid.grid(), grid.search(), grid.scrollbar(),
                    title, footer, accept, close)) {
                if (region.x() < 0 || region.y() < 0 || region.right() > panel.width()
                        || region.bottom() > panel.height()) {
                    throw new IllegalArgumentException("Selection controls must fit inside their panel");
                }
            }
        }

        /**
         * Standard layout with textures looked up in the given namespace; every region below is in
         * panel-local pixels and passes the fit check above.
         */
        public static Appearance standard(String namespace) {
            GuiTextureRegion panel = new GuiTextureRegion(ResourceLocation.fromNamespaceAndPath(namespace,
                    "textures/gui/modals/generic_select_with_search_modal.png"), 280, 240, 0, 0, 280, 240);
            GuiTextureRegion entry = new GuiTextureRegion(ResourceLocation.fromNamespaceAndPath(namespace,
                    "textures/gui/modals/select_button_square.png"), 72, 66, 0, 0, 72, 66);
            GuiTextureRegion tick = new GuiTextureRegion(ResourceLocation.fromNamespaceAndPath(namespace,
                    "textures/gui/template.png"), 508, 268, 228, 163, 9, 9);
            PaintedSelectionGrid.Appearance grid = new PaintedSelectionGrid.Appearance(
                    new PaintedSelectionGrid.CardAppearance(entry, tick,
                            new PaintedListModal.Region(6, 12, 8, 8),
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
