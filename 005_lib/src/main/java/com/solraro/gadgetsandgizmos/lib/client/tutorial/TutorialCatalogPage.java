/*
 * A modal documentation page that lists guided tutorials from TutorialCatalog for the screen
 * supplied by origin, and lets the player start or replay them. opened() and render() fetch the
 * entry list, render() draws a scrollable column of rows with a Start/Replay button each, and
 * mouseClicked() repeats render's row and button geometry to decide which entry was hit. The
 * scroll and status fields are shared across these calls, and a successful start empties the list
 * so the next render fetches fresh entry states.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.solraro.gadgetsandgizmos.lib.client.ui.DocumentationModal;
import com.solraro.gadgetsandgizmos.lib.client.ui.HelpModalStyle;
import com.solraro.gadgetsandgizmos.lib.client.ui.UiRegions;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public final class TutorialCatalogPage implements DocumentationModal.CustomPage
{
    /**
     * Height in pixels given to each row; rows are filled ROW - 3 high, which leaves a 3-pixel gap
     * between them.
     */
    private static final int ROW = 34;
    private static final int BUTTON_W = 62;

    /**
     * Evaluated again on every fetch and on every start, so the catalog always reflects the screen
     * the supplier returns at that moment.
     */
    private final Supplier<Screen> origin;
    private final String title;
    private final TutorialCatalog.Scope scope;
    private List<TutorialCatalog.Entry> entries = List.of();
    private int scroll;
    private String status = "";

    public TutorialCatalogPage(Supplier<Screen> origin)
    {
        this(origin, "Guided Tutorials", TutorialCatalog.Scope.ALL);
    }

    public TutorialCatalogPage(Supplier<Screen> origin, TutorialCatalog.Scope scope)
    {
        this(origin, "Guided Tutorials", scope);
    }

    /**
     * The two shorter constructors default the title to "Guided Tutorials", and the first also
     * defaults the scope to ALL; scope must be non-null, while origin is not checked here.
     */
    public TutorialCatalogPage(Supplier<Screen> origin, String title, TutorialCatalog.Scope scope)
    {
        this.origin = origin;
        this.title = title;
        this.scope = Objects.requireNonNull(scope);
    }

    @Override
    public String title()
    {
        return title;
    }

    @Override
    public void opened()
    {
        // Opening reloads the list and clears scroll and any leftover status message.
        entries = TutorialCatalog.entries(origin.get(), scope);
        scroll = 0;
        status = "";
    }

    @Override
    public void render(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            HelpModalStyle style, int mouseX, int mouseY)
    {
        // An empty list is fetched again, which picks up the reset made after a successful start;
        // a catalog that really is empty is fetched again on every frame.
        if(entries.isEmpty())
            entries = TutorialCatalog.entries(origin.get(), scope);
        // With no status the line shows the entry count in the muted colour, and a status message
        // replaces it in the accent colour.
        graphics.drawString(font, font.plainSubstrByWidth(status.isEmpty()
                ? entries.size() + " tutorials. Start one to play it here; it returns to this page when it ends." : status,
                Math.max(1, width - 8)), x + 4, y + 4, status.isEmpty() ? style.muted() : style.accent(), false);
        int top = y + 18;
        // Example: a height of 200 gives (200 - 18) / 34 = 5 whole rows; at least one row is
        // always counted.
        int visible = Math.max(1, (height - 18) / ROW);
        // Scrolling is bounded here rather than in mouseScrolled; with 8 entries and 5 visible
        // rows, scroll can reach at most 3.
        scroll = Math.clamp(scroll, 0, Math.max(0, entries.size() - visible));
        graphics.enableScissor(x, top, x + width, y + height);
        // One extra row past the visible count is drawn, so a partly shown row at the bottom is
        // clipped by the scissor instead of left blank.
        for(int idx = scroll; idx < entries.size() && idx < scroll + visible + 1; idx++)
        {
            TutorialCatalog.Entry entry = entries.get(idx);
            int rowY = top + (idx - scroll) * ROW;
            graphics.fill(x, rowY, x + width, rowY + ROW - 3, style.panel());
            // The text column stops short of the button so titles and details are cut before they
            // overlap it.
            int textWidth = Math.max(1, width - BUTTON_W - 18);
            graphics.drawString(font, font.plainSubstrByWidth(entry.title(), textWidth), x + 6,
                    rowY + 5, style.text(), false);
            String detail = screenName(entry.screen()) + " - " + entry.steps()
                    + (entry.steps() == 1 ? " step" : " steps") + " - " + stateName(entry.state())
                    + (entry.entryPoint() ? "" : " - follow-up")
                    + (entry.launchable() ? "" : " - open its GUI to play it");
            graphics.drawString(font, font.plainSubstrByWidth(detail, textWidth), x + 6,
                    rowY + 17, entry.launchable() ? style.muted() : style.border(), false);
            int bx = x + width - BUTTON_W - 6;
            int by = rowY + 7;
            // Entries that cannot be launched never show the hover highlight.
            boolean hovered = entry.launchable() && mouseX >= bx && mouseX < bx + BUTTON_W
                    && mouseY >= by && mouseY < by + 16;
            graphics.fill(bx, by, bx + BUTTON_W, by + 16, hovered ? style.accent() : style.border());
            graphics.fill(bx + 1, by + 1, bx + BUTTON_W - 1, by + 15, style.background());
            // Finished or skipped tutorials are labelled Replay, and every other state is labelled
            // Start.
            String label = entry.state().equals("completed") || entry.state().equals("skipped")
                    ? "Replay" : "Start";
            String rowId = "tutorial/" + UiRegions.slug(entry.id().toString());
            // Registers the row and its button as named UI regions, keyed by the slugged tutorial
            // id.
            UiRegions.mark(graphics, rowId, x, rowY, width, ROW - 3.0);
            UiRegions.mark(graphics, rowId + "/start", bx, by, (double) BUTTON_W, 16.0);
            graphics.drawCenteredString(font, label, bx + BUTTON_W / 2, by + 4,
                    entry.launchable() ? style.text() : style.border());
        }
        graphics.disableScissor();
    }

    @Override
    public boolean mouseClicked(int x, int y, int width, int height, double mouseX, double mouseY,
            int button)
    {
        if(button != 0)
            return false;
        int top = y + 18;
        // Example: with top 118, mouseY 160 and scroll 2, floor(42 / 34) = 1 gives idx 3; floor
        // keeps clicks just above top negative instead of rounding them to row 0.
        int idx = scroll + (int) Math.floor((mouseY - top) / (double) ROW);
        if(mouseY < top || idx < 0 || idx >= entries.size())
            return false;
        TutorialCatalog.Entry entry = entries.get(idx);
        // These button bounds must match the ones used in render, or clicks land outside the drawn
        // button.
        int bx = x + width - BUTTON_W - 6;
        int by = top + (idx - scroll) * ROW + 7;
        if(mouseX < bx || mouseX >= bx + BUTTON_W || mouseY < by || mouseY >= by + 16)
            return false;
        if(!entry.launchable())
        {
            status = entry.title() + " plays when you open its GUI";
            return true;
        }
        if(!TutorialCatalog.start(origin.get(), entry.id()))
        {
            status = "Could not start " + entry.title();
            return true;
        }
        // Clearing the list makes the next render fetch it again, so the started entry's state is
        // updated.
        entries = List.of();
        return true;
    }

    @Override
    public boolean mouseScrolled(int x, int y, int width, int height, double mouseX, double mouseY,
            double amount)
    {
        // Each scroll event moves exactly one row whatever its magnitude; the upper limit is
        // applied by the clamp in render.
        scroll = Math.max(0, scroll - (int) Math.signum(amount));
        return true;
    }

    /**
     * Builds a readable name from the id path, for example "machines/item_press" becomes "Machines
     * / Item press", and falls back to the full id when the path has no non-empty segment.
     */
    private static String screenName(ResourceLocation screen)
    {
        String[] parts = screen.getPath().split("/");
        StringBuilder res = new StringBuilder();
        for(String part : parts)
        {
            if(part.isEmpty())
                continue;
            String words = part.replace('_', ' ');
            if(!res.isEmpty())
                res.append(" / ");
            res.append(Character.toUpperCase(words.charAt(0))).append(words.substring(1));
        }
        return res.isEmpty() ? screen.toString() : res.toString();
    }

    /**
     * Any state string other than the three named ones is shown as "New".
     */
    private static String stateName(String state)
    {
        return switch(state)
        {
            case "completed" -> "Completed";
            case "skipped" -> "Skipped";
            case "updated" -> "Updated";
            default -> "New";
        };
    }
}
