/*
 * Provides a modal editor for named storage networks: a sidebar lists a Default row followed by
 * each group in StorageNetworkGroups, a body lists the storage members as checkboxes, and a footer
 * holds the New, Rename, Delete, Save and Cancel buttons. Every render first recomputes the canvas
 * transform from the screen size, and mouse input is mapped through the same transform, so hit
 * tests and drawing share the same panel coordinates. One InlineTextEditor at a time edits either
 * the selected network's name or the search query, and it is placed in screen coordinates over the
 * field it replaces. Any other click first commits that editor. Changes stay in the local groups
 * object until Save passes groups.toTag() to the saved callback; Cancel and Escape only run
 * closed.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiNineSlice;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.inventory.StorageNetworkGroups;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Complete storage-network editor, independent of Minecraft screen hierarchy. */
public final class StorageNetworkEditor {
    /**
     * Height in panel units of one sidebar or member row, including a one-unit gap. It also
     * converts click offsets into row indexes, so drawing and hit testing stay in step.
     */
    private static final int ROW_HEIGHT = 24;
    /**
     * Upper bound on text scale; text() and placeEditor() shrink below it only when a region is
     * too short for a full line.
     */
    private static final float TEXT_SCALE = 0.75F;

    /**
     * One selectable storage entry; id is the membership key stored in groups, while label and
     * detail are only shown and searched.
     */
    public record Member(String id, String label, String detail) {}

    /**
     * Fallback geometry for the 446 by 220 panel when withAppearance was never called; layout()
     * picks between this and the appearance's layout.
     */
    private static final DocumentationModal.Layout DEFAULT_LAYOUT = new DocumentationModal.Layout(
            region(8, 29, 101, 171),
            region(120, 29, 318, 171),
            region(8, 18, 101, 8),
            region(120, 18, 318, 8),
            region(342, 207, 47, 12),
            region(392, 207, 47, 12),
            region(6, 208, 280, 10));

    private final Font font;
    private final PaintedGuiStyle style;
    private final GuiNineSlice rowTexture;
    private final GuiTextureRegion checkedTexture;
    private final GuiTextureRegion uncheckedTexture;
    /**
     * Working copy of the networks, filled from the initial tag and written out only on Save.
     */
    private final StorageNetworkGroups groups = new StorageNetworkGroups();
    private final List<Member> members;
    /**
     * Search entries keyed by member id, built once in the constructor; search() looks members up
     * here, so each member in the list must have an entry.
     */
    private final Map<String, ItemSearchQuery.Entry> searchable = new LinkedHashMap<>();
    private final Consumer<CompoundTag> saved;
    private final Runnable closed;
    private DocumentationModal.TextureAppearance appearance;
    private GuiCanvasTransform transform = new GuiCanvasTransform(0, 0, 1.0F);
    private InlineTextEditor editor;
    private boolean editingSearch;
    /**
     * Id of the selected group; the empty string stands for the Default (unassigned) row, which is
     * never an existing group.
     */
    private String selected = "";
    /**
     * Error or validation text; when non-empty it replaces the footer summary and is drawn in red.
     */
    private String status = "";
    private String query = "";
    /**
     * Members that pass the current query, in constructor order; render, scrolling and body clicks
     * all index into this list, not into members.
     */
    private List<Member> filteredMembers;
    private int groupScroll;
    private int memberScroll;

    public StorageNetworkEditor(
            PaintedGuiStyle style,
            GuiNineSlice rowTexture,
            GuiTextureRegion checkedTexture,
            GuiTextureRegion uncheckedTexture,
            Font font,
            CompoundTag initial,
            List<Member> members,
            Consumer<CompoundTag> saved,
            Runnable closed) {
        this.style = style;
        this.rowTexture = rowTexture;
        this.checkedTexture = checkedTexture;
        this.uncheckedTexture = uncheckedTexture;
        this.font = font;
        // Members with a repeated id are dropped, keeping the first, so each id maps to exactly
        // one row and one search entry.
        LinkedHashMap<String, Member> unique = new LinkedHashMap<>();
        members.forEach(member -> unique.putIfAbsent(member.id(), member));
        this.members = List.copyOf(unique.values());
        this.saved = saved;
        this.closed = closed;
        groups.read(initial);
        for (Member member : this.members) {
            searchable.put(
                    member.id(),
                    new ItemSearchQuery.Entry(
                            member.id(),
                            member.label() + ' ' + member.detail(),
                            "",
                            List.of()));
        }
        filteredMembers = this.members;
    }

    /**
     * Returns this so it can be chained after construction; a null appearance throws rather than
     * falling back to the defaults.
     */
    public StorageNetworkEditor withAppearance(DocumentationModal.TextureAppearance appearance) {
        this.appearance = Objects.requireNonNull(appearance);
        return this;
    }

    private DocumentationModal.Layout layout() {
        return appearance == null ? DEFAULT_LAYOUT : appearance.layout();
    }

    private int panelWidth() {
        return appearance == null ? 446 : appearance.frame().panel().width();
    }

    private int panelHeight() {
        return appearance == null ? 220 : appearance.frame().panel().height();
    }

    /**
     * Whole rows that fit in the sidebar, at least one; a 171-unit-tall list gives 171 / 24 = 7
     * rows.
     */
    private int groupRows() {
        return Math.max(1, layout().pages().height() / ROW_HEIGHT);
    }

    private int memberRows() {
        return Math.max(1, layout().body().height() / ROW_HEIGHT);
    }

    private static HelpModalAppearance.Region region(int x, int y, int width, int height) {
        return new HelpModalAppearance.Region(x, y, width, height);
    }

    /**
     * Half-open test: the right and bottom edges belong to the next region, so touching rows never
     * both claim a point.
     */
    private static boolean contains(HelpModalAppearance.Region area, double x, double y) {
        return x >= area.x()
                && x < area.x() + area.width()
                && y >= area.y()
                && y < area.y() + area.height();
    }

    /**
     * The three group buttons sit side by side from the footer's left edge, on the same line as
     * the Save button, with four-unit gaps: x offsets 0, 44 and 92.
     */
    private HelpModalAppearance.Region createButton() {
        HelpModalAppearance.Region footer = layout().footer();
        return region(footer.x(), layout().back().y(), 40, 12);
    }

    private HelpModalAppearance.Region renameButton() {
        HelpModalAppearance.Region footer = layout().footer();
        return region(footer.x() + 44, layout().back().y(), 44, 12);
    }

    private HelpModalAppearance.Region deleteButton() {
        HelpModalAppearance.Region footer = layout().footer();
        return region(footer.x() + 92, layout().back().y(), 40, 12);
    }

    /**
     * True when any group lists the id; the Default row shows exactly the members for which this
     * is false.
     */
    private boolean assigned(String id) {
        return groups.groups().stream().anyMatch(group -> group.members().contains(id));
    }

    private String selectedName() {
        StorageNetworkGroups.Group group = groups.get(selected);
        return group == null ? "Default (unassigned)" : group.name();
    }

    /**
     * Called on every render, so window resizes and appearance changes take effect at once; the
     * editor is moved after the transform changes because its bounds are in screen pixels.
     */
    void resize(int screenWidth, int screenHeight) {
        transform = appearance == null
                ? GuiCanvasTransform.fit(panelWidth(), panelHeight(), screenWidth, screenHeight, 8, 2.0F)
                : appearance.frame().transform(screenWidth, screenHeight);
        placeEditor();
    }

    private void placeEditor() {
        if (editor == null || !editor.isOpen()) {
            return;
        }
        // Search edits cover the search field and renames cover the title field; render hides
        // whichever field the editor sits over.
        HelpModalAppearance.Region bounds = editingSearch ? layout().status() : layout().pagesTitle();
        // The editor needs lineHeight + 2 units, so the scale is reduced for short fields: with a
        // line height of 9 and an 8-unit field, 8 / 11 ≈ 0.727 is used instead of 0.75.
        float scale = Math.min(TEXT_SCALE, bounds.height() / (float) (font.lineHeight + 2));
        double y = bounds.y() + (bounds.height() - (font.lineHeight + 2) * scale) / 2.0F;
        editor.setBounds(
                (int) Math.round(transform.screenX(bounds.x() + 2)),
                (int) Math.round(transform.screenY(y)),
                Math.max(1, (int) Math.floor((bounds.width() - 4) * transform.scale())),
                transform.scale() * scale);
    }

    /**
     * Runs on every keystroke through the responder, so the list filters live; the scroll resets
     * because the old offset may exceed the new list.
     */
    private void search(String value) {
        query = value;
        Predicate<ItemSearchQuery.Entry> filter = ItemSearchQuery.compile(value);
        filteredMembers = members.stream()
                .filter(member -> filter.test(searchable.get(member.id())))
                .toList();
        memberScroll = 0;
    }

    /**
     * Commits an open editor. If it is still open afterwards, its validator rejected the text, so
     * a hint is shown and false tells the caller to leave the editor in place. Otherwise the
     * editor is dropped, whether it was just accepted or had already closed.
     */
    private boolean finishEditor() {
        if (editor != null && editor.isOpen()) {
            editor.accept();
        }
        if (editor != null && editor.isOpen()) {
            status = "Enter a non-empty network name";
            return false;
        }
        editor = null;
        return true;
    }

    /**
     * Does nothing on the Default row, since it has no name to change.
     */
    private void rename() {
        StorageNetworkGroups.Group group = groups.get(selected);
        if (group == null) {
            return;
        }
        // The id is captured now, so a later selection change cannot send the new name to a
        // different group.
        String id = group.id();
        editingSearch = false;
        status = "";
        editor = new InlineTextEditor(
                font,
                Component.literal("Network name"),
                group.name(),
                64,
                value -> {
                    groups.rename(id, value);
                    status = "";
                },
                () -> status = "");
        editor.setDecorated(false);
        // A name must have non-whitespace content, at most 64 characters after trimming, and no
        // control characters such as newlines.
        editor.setValidator(value -> !value.isBlank()
                && value.strip().length() <= 64
                && value.chars().noneMatch(Character::isISOControl));
        placeEditor();
    }

    private void editSearch() {
        // The query before editing is kept so that cancelling restores both the text and the
        // filtered list.
        String previous = query;
        editingSearch = true;
        status = "";
        editor = new InlineTextEditor(
                font,
                Component.literal("Search storage"),
                query,
                128,
                this::search,
                () -> search(previous));
        editor.setDecorated(false);
        // The responder filters on every change; accept then runs search once more with the final
        // text.
        editor.setResponder(this::search);
        placeEditor();
    }

    public void render(
            GuiGraphics graphics, int screenWidth, int screenHeight, int mouseX, int mouseY, float partial) {
        // Mouse positions are converted into panel units once here and reused for every hover test
        // below.
        resize(screenWidth, screenHeight);
        double x = transform.localX(mouseX);
        double y = transform.localY(mouseY);
        // Captured before drawing so the field hiding below and the editor rendering after popPose
        // agree within one frame.
        boolean editing = editor != null && editor.isOpen();
        graphics.fill(0, 0, screenWidth, screenHeight, 0xB0000000);
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(transform.x(), transform.y(), 0.0F);
            graphics.pose().scale(transform.scale(), transform.scale(), 1.0F);
            if (appearance == null) {
                style.renderPanel(graphics, 0, 0, panelWidth(), panelHeight());
            } else {
                appearance.frame().panel().draw(graphics, 0, 0);
            }
            text(graphics, "Storage Networks", region(5, 2, panelWidth() - 10, 10), 0xFFFFFFFF, false);
            if (!editing || editingSearch) {
                field(graphics, layout().pagesTitle(), selectedName(), groups.get(selected) != null, x, y);
            }
            if (!editing || !editingSearch) {
                field(graphics, layout().status(), query.isEmpty() ? "Search storage" : query, true, x, y);
            }
            List<StorageNetworkGroups.Group> all = groups.groups();
            // The sidebar holds groups plus the Default row. For example, with 10 groups and 7
            // visible rows the offset may go from 0 to 11 - 7 = 4.
            groupScroll = Math.clamp(groupScroll, 0, Math.max(0, all.size() + 1 - groupRows()));
            HelpModalAppearance.Region sidebar = layout().pages();
            // Clipping keeps rows scrolled past the sidebar edge from painting over the
            // neighbouring regions.
            try (GuiPoseScissor clip = GuiPoseScissor.push(
                    graphics,
                    sidebar.x(),
                    sidebar.y(),
                    sidebar.x() + sidebar.width(),
                    sidebar.y() + sidebar.height())) {
                for (int row = 0; row < groupRows(); row++) {
                    int idx = groupScroll + row;
                    // idx runs up to all.size() inclusive because index 0 is the Default row and
                    // index i is group i - 1.
                    if (idx > all.size()) {
                        break;
                    }
                    String id = idx == 0 ? "" : all.get(idx - 1).id();
                    String label = idx == 0 ? "Default (unassigned)" : all.get(idx - 1).name();
                    HelpModalAppearance.Region bounds =
                            region(sidebar.x(), sidebar.y() + row * ROW_HEIGHT, sidebar.width() - 4, ROW_HEIGHT - 1);
                    if (appearance == null) {
                        style.renderButton(
                                graphics,
                                bounds.x(),
                                bounds.y(),
                                bounds.width(),
                                bounds.height(),
                                contains(bounds, x, y),
                                true,
                                id.equals(selected));
                    } else {
                        (id.equals(selected) ? appearance.selectedButton() : appearance.button())
                                .draw(graphics, bounds.x(), bounds.y(), bounds.width(), bounds.height());
                    }
                    if (contains(bounds, x, y)) {
                        graphics.fill(
                                bounds.x() + 1,
                                bounds.y() + 1,
                                bounds.x() + bounds.width() - 1,
                                bounds.y() + bounds.height() - 1,
                                0x22FFFFFF);
                    }
                    text(graphics, label, region(bounds.x() + 4, bounds.y(), bounds.width() - 8, bounds.height()),
                            0xFFFFFFFF, false);
                }
            }
            HelpModalAppearance.Region body = layout().body();
            memberScroll = Math.clamp(memberScroll, 0, Math.max(0, filteredMembers.size() - memberRows()));
            StorageNetworkGroups.Group group = groups.get(selected);
            try (GuiPoseScissor clip = GuiPoseScissor.push(
                    graphics, body.x(), body.y(), body.x() + body.width(), body.y() + body.height())) {
                for (int row = 0; row < memberRows() && row + memberScroll < filteredMembers.size(); row++) {
                    Member member = filteredMembers.get(row + memberScroll);
                    int top = body.y() + row * ROW_HEIGHT;
                    // On the Default row a box is checked when the member belongs to no group, so
                    // the Default view is derived and cannot be toggled directly.
                    boolean checked = group == null ? !assigned(member.id()) : group.members().contains(member.id());
                    rowTexture.draw(graphics, body.x(), top, body.width() - 4, ROW_HEIGHT - 1);
                    (checked ? checkedTexture : uncheckedTexture).draw(graphics, body.x() + 3, top + 4, 15, 15);
                    text(graphics, member.label(), region(body.x() + 23, top + 1, body.width() - 32, 11),
                            0xFFFFFFFF, false);
                    text(graphics, member.detail(), region(body.x() + 23, top + 12, body.width() - 32, 10),
                            0xFFB8B8B8, false);
                }
                if (filteredMembers.isEmpty()) {
                    text(graphics, "No matching storage", body, 0xFFB8B8B8, true);
                }
            }
            scrollbar(graphics, sidebar, all.size() + 1, groupRows(), groupScroll);
            scrollbar(graphics, body, filteredMembers.size(), memberRows(), memberScroll);
            // New is shown disabled at 64 groups, the same limit the click handler checks.
            button(graphics, createButton(), "New", all.size() < 64, x, y);
            button(graphics, renameButton(), "Rename", group != null, x, y);
            button(graphics, deleteButton(), "Delete", group != null, x, y);
            button(graphics, layout().back(), "Save", true, x, y);
            button(graphics, layout().refresh(), "Cancel", true, x, y);
            // The summary says membership can be shared because a member may be checked in several
            // groups at once; nothing here removes it from the others.
            String message = status.isEmpty() ? filteredMembers.size() + " storage | Shared membership allowed" : status;
            text(
                    graphics,
                    message,
                    region(
                            layout().footer().x() + 138,
                            layout().footer().y(),
                            Math.max(1, layout().back().x() - layout().footer().x() - 145),
                            layout().footer().height()),
                    status.isEmpty() ? 0xFF303030 : 0xFF991111,
                    false);
        } finally {
            // Popped in finally so an exception while drawing cannot leave the panel transform on
            // the shared pose stack.
            graphics.pose().popPose();
        }
        if (editing) {
            // The editor is drawn after the pose is popped because its bounds were already mapped
            // to screen pixels.
            placeEditor();
            editor.render(graphics, mouseX, mouseY, partial);
        }
    }

    private void field(
            GuiGraphics graphics, HelpModalAppearance.Region bounds, String value, boolean enabled, double x, double y) {
        if (enabled && contains(bounds, x, y)) {
            graphics.fill(
                    bounds.x(), bounds.y(), bounds.x() + bounds.width(), bounds.y() + bounds.height(), 0x22FFFFFF);
        }
        text(
                graphics,
                value,
                region(bounds.x() + 2, bounds.y(), bounds.width() - 4, bounds.height()),
                enabled ? 0xFFFFFFFF : 0xFFAAAAAA,
                false);
    }

    private void text(
            GuiGraphics graphics,
            String value,
            HelpModalAppearance.Region bounds,
            int color,
            boolean centered) {
        // The text is scaled down only when the region is shorter than one line, and never above
        // TEXT_SCALE.
        float scale = Math.min(TEXT_SCALE, bounds.height() / (float) font.lineHeight);
        // The width passed in is in unscaled font pixels, so the region width is divided by the
        // scale before text is cut to fit.
        String label = font.plainSubstrByWidth(value, Math.max(1, (int) (bounds.width() / scale)));
        graphics.pose().pushPose();
        try {
            double x = bounds.x() + (centered ? (bounds.width() - font.width(label) * scale) / 2.0F : 0.0F);
            PoseStack stack = graphics.pose();
            // Text is centred vertically, and the z offset of 1 lifts it above the fills and
            // textures drawn at the same depth.
            stack.translate(x, bounds.y() + (bounds.height() - font.lineHeight * scale) / 2.0F, 1.0D);
            graphics.pose().scale(scale, scale, 1.0F);
            graphics.drawString(font, label, 0, 0, color, false);
        } finally {
            graphics.pose().popPose();
        }
    }

    private void button(
            GuiGraphics graphics,
            HelpModalAppearance.Region bounds,
            String label,
            boolean enabled,
            double x,
            double y) {
        // The plain style draws disabled and hover states itself; a textured action button gets a
        // dark overlay when disabled and a light one on hover.
        if (appearance == null) {
            style.renderButton(
                    graphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(), contains(bounds, x, y), enabled,
                    false);
        } else {
            appearance.actionButton().draw(
                    graphics, bounds.x(), bounds.y(), bounds.width(), bounds.height());
            if (!enabled) {
                graphics.fill(
                        bounds.x(),
                        bounds.y(),
                        bounds.x() + bounds.width(),
                        bounds.y() + bounds.height(),
                        0x66000000);
            } else if (contains(bounds, x, y)) {
                graphics.fill(
                        bounds.x(),
                        bounds.y(),
                        bounds.x() + bounds.width(),
                        bounds.y() + bounds.height(),
                        0x22FFFFFF);
            }
        }
        text(graphics, label, bounds, enabled ? 0xFFFFFFFF : 0xFF888888, true);
    }

    private void scrollbar(
            GuiGraphics graphics, HelpModalAppearance.Region bounds, int count, int rows, int offset) {
        if (count <= rows) {
            return;
        }
        int x = bounds.x() + bounds.width() - 3;
        // The thumb is proportional to the visible part, at least 9 units tall. With a 171-unit
        // area, 20 items and 7 rows it is 171 * 7 / 20 = 59 units.
        int height = Math.max(9, bounds.height() * rows / count);
        // The offset is spread over the remaining travel: at the largest offset (20 - 7 = 13) the
        // thumb top is 112 units down, so its bottom meets the area's bottom.
        int y = bounds.y() + (bounds.height() - height) * offset / (count - rows);
        graphics.fill(x, bounds.y(), x + 2, bounds.y() + bounds.height(), 0xFF404040);
        graphics.fill(x, y, x + 2, y + height, 0xFFE5BA64);
    }

    /**
     * Every mouse handler returns true, so input never reaches whatever lies under this modal;
     * non-left buttons are swallowed here.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }
        // A click the open editor consumes goes no further; any other click commits the editor
        // before it is handled.
        if (editor != null && editor.isOpen() && editor.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (!finishEditor()) {
            return true;
        }
        double x = transform.localX(mouseX);
        double y = transform.localY(mouseY);
        try {
            // Clicking the title field renames the selected group, and clicking the search field
            // opens the search editor.
            if (contains(layout().pagesTitle(), x, y)) {
                rename();
                return true;
            } else if (contains(layout().status(), x, y)) {
                editSearch();
                return true;
            } else if (contains(createButton(), x, y)) {
                if (groups.groups().size() < 64) {
                    // The default name counts the new group, so three existing groups give
                    // "Network 4". The list then scrolls to the bottom so the new row is visible,
                    // and the rename editor opens at once.
                    selected = groups.create("Network " + (groups.groups().size() + 1));
                    groupScroll = Math.max(0, groups.groups().size() + 1 - groupRows());
                    rename();
                }
            } else if (contains(renameButton(), x, y)) {
                rename();
            } else if (contains(deleteButton(), x, y)) {
                // After removal the selection returns to the Default row, so selected never points
                // at a deleted id.
                groups.remove(selected);
                selected = "";
            } else if (contains(layout().back(), x, y)) {
                saved.accept(groups.toTag());
                closed.run();
            } else if (contains(layout().refresh(), x, y)) {
                closed.run();
            } else if (contains(layout().pages(), x, y)) {
                // The row under the cursor plus the scroll offset gives the same index render
                // used, so 0 selects Default.
                int idx = (int) (y - layout().pages().y()) / ROW_HEIGHT + groupScroll;
                if (idx - groupScroll < groupRows() && idx <= groups.groups().size()) {
                    selected = idx == 0 ? "" : groups.groups().get(idx - 1).id();
                }
            } else if (contains(layout().body(), x, y) && groups.get(selected) != null) {
                int idx = (int) (y - layout().body().y()) / ROW_HEIGHT + memberScroll;
                if (idx - memberScroll < memberRows() && idx < filteredMembers.size()) {
                    // The membership is copied into a new set, toggled, and written back with
                    // groups.members. Only the clicked member of the filtered list changes, while
                    // members hidden by the search keep their state.
                    Set<String> chosen = new LinkedHashSet<>(groups.get(selected).members());
                    String id = filteredMembers.get(idx).id();
                    if (!chosen.remove(id)) {
                        chosen.add(id);
                    }
                    groups.members(selected, chosen);
                }
            }
        } catch (IllegalArgumentException ex) {
            status = ex.getMessage();
        }
        return true;
    }

    /**
     * Drags and releases are passed on only while an editor is open, so text selection inside it
     * works; otherwise they are simply consumed.
     */
    public boolean mouseDragged(double x, double y, int button) {
        if (editor != null && editor.isOpen()) {
            editor.mouseDragged(x, y, button);
        }
        return true;
    }

    public boolean mouseReleased(double x, double y, int button) {
        if (editor != null && editor.isOpen()) {
            editor.mouseReleased(x, y, button);
        }
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        double x = transform.localX(mouseX);
        double y = transform.localY(mouseY);
        // Only the direction of the wheel counts. The sidebar moves one row per notch and the
        // member list three, both clamped to the same limits render uses.
        if (contains(layout().pages(), x, y)) {
            groupScroll = Math.clamp(groupScroll - (int) Math.signum(delta), 0, Math.max(0, groups.groups().size() + 1 - groupRows()));
        } else if (contains(layout().body(), x, y)) {
            memberScroll = Math.clamp(memberScroll - (int) Math.signum(delta) * 3, 0, Math.max(0, filteredMembers.size() - memberRows()));
        }
        return true;
    }

    public boolean keyPressed(int key, int scan, int modifiers) {
        // While an editor is open it gets every key, including Escape, so Escape then closes the
        // editor without closing the modal.
        if (editor != null && editor.isOpen()) {
            editor.keyPressed(key, scan, modifiers);
            return true;
        }
        // Escape closes without saving
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            closed.run();
        }
        return true;
    }

    /**
     * Typed characters only matter to the text editor and are dropped when it is closed.
     */
    public boolean charTyped(char ch, int modifiers) {
        if (editor != null && editor.isOpen()) {
            editor.charTyped(ch, modifiers);
        }
        return true;
    }
}
