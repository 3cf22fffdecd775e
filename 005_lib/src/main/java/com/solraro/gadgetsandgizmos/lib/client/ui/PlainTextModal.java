/*
 * Shows a block of text in a help-style modal that can be scrolled, line-selected and copied to
 * the clipboard, or rendered as Markdown instead. In plain mode, render wraps the content into
 * lines lazily whenever the body width changed or a setter reset layoutWidth to -1. Clicks, drags
 * and keys then work on those line indices and the shared scroll state. In Markdown mode a
 * MarkdownView handles layout, selection and scrolling, and the wrapped lines are never built.
 * Geometry comes from fixed offsets inside the frame bounds or from an optional painted
 * appearance, recomputed by each handler from the screen size it receives.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
import com.solraro.gadgetsandgizmos.lib.client.ui.HelpModalFrame.Rect;
import com.solraro.gadgetsandgizmos.lib.documentation.MarkdownDocument;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import org.lwjgl.glfw.GLFW;

/** Scrollable, selectable text shown in a help-style modal with a copy button. */
public final class PlainTextModal {
    private final Component title;
    /** Captured complete text; wrapped lines are derived only from this value. */
    private String content;
    private final Component copyLabel;
    private final ListScrollState scroll = new ListScrollState();
    private List<String> lines = List.of();
    /**
     * -1 marks the wrapped lines stale; render rewraps whenever this differs from the body width.
     */
    private int layoutWidth = -1;
    private int lineHeight = 12;
    /**
     * Wrapped-line indices of the selection's anchor and moving end, in either order; -1 means
     * nothing is selected.
     */
    private int selectionStart = -1;
    private int selectionEnd = -1;
    /**
     * dragging extends the line selection and draggingScroll moves the scrollbar; mouseReleased
     * ends both.
     */
    private boolean dragging;
    private boolean draggingScroll;
    private MarkdownView markdown;
    private TextureAppearance appearance;
    private Component actionLabel;
    private Runnable action;

    public PlainTextModal(Component title, String content, Component copyLabel) {
        this.title = title;
        this.content = content;
        this.copyLabel = copyLabel;
    }

    /** Replaces the complete value only when its exact characters differ. */
    public void setContent(String content) {
        // Equal content is ignored so the current wrapping and selection survive repeated updates
        // with the same text; new content clears layoutWidth to force a rewrap on the next render.
        if (Objects.equals(this.content, content)) {
            return;
        }
        this.content = content;
        layoutWidth = -1;
        if (markdown != null) {
            markdown.document(MarkdownDocument.parse(content));
        }
    }

    /** Renders this value with an external painted frame and repositioned controls. */
    public PlainTextModal withAppearance(TextureAppearance appearance) {
        this.appearance = Objects.requireNonNull(appearance);
        // A painted appearance changes the body size, so the wrapped lines are marked stale.
        layoutWidth = -1;
        return this;
    }

    /** Adds an extra button placed beside the copy button. */
    public PlainTextModal withAction(Component label, Runnable action) {
        this.actionLabel = Objects.requireNonNull(label);
        this.action = Objects.requireNonNull(action);
        return this;
    }

    /** Renders the content as Markdown, with external assets disabled. */
    public PlainTextModal withMarkdown() {
        // Any earlier view is closed before it is replaced, so calling this twice doesn't leave
        // the old view open.
        if (markdown != null) {
            markdown.close();
        }
        // Every link target resolves to one fixed local URI and every asset load fails, so the
        // document fetches nothing from outside.
        markdown = new MarkdownView(target -> URI.create("local:/disabled"),
                uri -> CompletableFuture.failedFuture(
                        new IllegalArgumentException("External assets are disabled in a text modal")));
        markdown.selectable();
        // Parsed from the content held at this moment.
        markdown.document(MarkdownDocument.parse(content));
        return this;
    }

    public void render(GuiGraphics graphics, Font font, int width, int height, int mouseX, int mouseY,
            HelpModalStyle style) {
        Rect bounds = bounds(width, height);
        Rect body = body(bounds);
        // Rewrapping also takes the line height from the font and clears the selection, since old
        // indices no longer match the new lines; the wrap width leaves 12 pixels for padding and
        // the scrollbar strip.
        if (markdown == null && layoutWidth != body.width()) {
            layoutWidth = body.width();
            lineHeight = font.lineHeight + 3;
            lines = font.getSplitter().splitLines(content, Math.max(1, body.width() - 12), Style.EMPTY)
                    .stream().map(FormattedText::getString).toList();
            selectionStart = -1;
            selectionEnd = -1;
        }
        // Content height is line count times line height; for example, 40 lines at 12 pixels give
        // 480 against the visible body height.
        scroll.configure(lines.size() * lineHeight, 1, body.height());
        HelpModalFrame.render(graphics, font, width, height, bounds, title, style, mouseX, mouseY, frame());
        if (markdown != null) {
            markdown.render(graphics, font, body, style, mouseX, mouseY);
        } else {
            // The clip stops 7 pixels short of the body's right edge, the strip that the scrollbar
            // and scrollbar clicks use.
            try (GuiPoseScissor clip = GuiPoseScissor.push(
                    graphics, body.x(), body.y(), body.right() - 7, body.bottom())) {
                int first = Math.max(0, scroll.offset() / lineHeight);
                int last = Math.min(lines.size(), first + body.height() / lineHeight + 2);
                for (int idx = first; idx < last; idx++) {
                    int y = body.y() + idx * lineHeight - scroll.offset();
                    if (selected(idx)) {
                        graphics.fill(body.x(), y, body.right() - 8, y + lineHeight, style.border());
                    }
                    graphics.drawString(font, lines.get(idx), body.x() + 2, y + 1, style.text(), false);
                }
            }
            HelpModalFrame.scrollbar(graphics, body, scroll, style);
        }
        Rect copy = copy(bounds);
        UiRegions.mark(graphics, "body", body.x(), body.y(), body.width(), body.height());
        UiRegions.mark(graphics, "copy", copy.x(), copy.y(), copy.width(), copy.height());
        if (action != null) {
            Rect control = action(bounds);
            UiRegions.mark(graphics, "action", control.x(), control.y(), control.width(), control.height());
        }
        // Without a painted appearance the buttons are flat fills that switch to the border colour
        // on hover; with one, they use the copy button sprite plus a light overlay on hover.
        if (appearance == null) {
            graphics.fill(copy.x(), copy.y(), copy.right(), copy.bottom(),
                    copy.contains(mouseX, mouseY) ? style.border() : style.panel());
            graphics.drawCenteredString(font, copyLabel, copy.x() + copy.width() / 2, copy.y() + 5, style.text());
        } else {
            HelpModalFrame.texture(graphics, appearance.copyButton(), copy);
            if (copy.contains(mouseX, mouseY)) {
                graphics.fill(copy.x(), copy.y(), copy.right(), copy.bottom(), 0x33FFFFFF);
            }
            HelpModalFrame.text(graphics, font, copyLabel, copy, frame().footerColor(), true);
        }
        if (action != null) {
            Rect control = action(bounds);
            if (appearance == null) {
                graphics.fill(control.x(), control.y(), control.right(), control.bottom(),
                        control.contains(mouseX, mouseY) ? style.border() : style.panel());
                HelpModalFrame.text(graphics, font, actionLabel, control, style.text(), true);
            } else {
                HelpModalFrame.texture(graphics, appearance.copyButton(), control);
                if (control.contains(mouseX, mouseY)) {
                    graphics.fill(control.x(), control.y(), control.right(), control.bottom(), 0x33FFFFFF);
                }
                HelpModalFrame.text(graphics, font, actionLabel, control, frame().footerColor(), true);
            }
        }
    }

    public boolean mouseClicked(int width, int height, double mouseX, double mouseY, int button, Runnable close) {
        Rect bounds = bounds(width, height);
        // Non-left buttons do nothing, and every path returns true, so no click reaches the screen
        // behind the modal.
        if (button != 0) {
            return true;
        }
        // Close, action and copy are tested before the body, so where they overlap they take
        // priority over text selection.
        if (HelpModalFrame.close(bounds, frame()).contains(mouseX, mouseY)) {
            close.run();
            return true;
        }
        if (action != null && action(bounds).contains(mouseX, mouseY)) {
            action.run();
            return true;
        }
        if (copy(bounds).contains(mouseX, mouseY)) {
            copyText();
            return true;
        }
        Rect body = body(bounds);
        if (markdown != null) {
            // In Markdown mode every remaining click goes to the view, and link activation is
            // ignored.
            markdown.click(body, mouseX, mouseY, ignored -> {});
            return true;
        }
        if (body.contains(mouseX, mouseY)) {
            // A click in the rightmost 7 pixels jumps the scroll to the same fraction of the body
            // height and starts a scrollbar drag; anywhere else it starts a one-line selection at
            // the clicked line.
            if (mouseX >= body.right() - 7) {
                draggingScroll = true;
                scroll.scrollToFraction((mouseY - body.y()) / Math.max(1, body.height()));
            } else {
                selectionStart = lineAt(body, mouseY);
                selectionEnd = selectionStart;
                dragging = true;
            }
        }
        return true;
    }

    public boolean mouseDragged(int width, int height, double mouseY) {
        Rect body = body(bounds(width, height));
        if (markdown != null) {
            markdown.drag(body, mouseY);
            return true;
        }
        if (draggingScroll) {
            scroll.scrollToFraction((mouseY - body.y()) / Math.max(1, body.height()));
        }
        // Dragging above or below the body scrolls one line per event, so holding the mouse
        // outside keeps extending the selection into lines not yet shown.
        if (dragging) {
            if (mouseY < body.y()) {
                scroll.scrollBy(-lineHeight);
            }
            if (mouseY >= body.bottom()) {
                scroll.scrollBy(lineHeight);
            }
            selectionEnd = lineAt(body, mouseY);
        }
        return true;
    }

    public boolean mouseReleased() {
        if (markdown != null) {
            markdown.release();
        }
        dragging = false;
        draggingScroll = false;
        return true;
    }

    public boolean mouseScrolled(double amount) {
        if (markdown != null) {
            markdown.scroll(amount, false);
        } else {
            // Positive wheel amounts scroll up, three lines per notch; for example, amount 1 with
            // lineHeight 12 scrolls by -36.
            scroll.scrollBy((int) Math.round(-amount * lineHeight * 3));
        }
        return true;
    }

    public boolean keyPressed(int key, Runnable close) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            close.run();
            return true;
        }
        // Markdown keys follow the wheel sign of markdown.scroll: down and page down pass negative
        // amounts, up and page up positive, and a page step is eight line steps.
        if (markdown != null) {
            if (Screen.hasControlDown() && key == GLFW.GLFW_KEY_A) markdown.selectAll();
            else if (Screen.hasControlDown() && key == GLFW.GLFW_KEY_C) copyText();
            else if (key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) markdown.end(key == GLFW.GLFW_KEY_END);
            else if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_PAGE_DOWN) {
                markdown.scroll(key == GLFW.GLFW_KEY_DOWN ? -1.0 : -8.0, false);
            } else if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_PAGE_UP) {
                markdown.scroll(key == GLFW.GLFW_KEY_UP ? 1.0 : 8.0, false);
            }
            return true;
        }
        // Ctrl+A selects every wrapped line, arrow keys scroll one line, page keys scroll twelve,
        // and Home and End jump to the top and bottom.
        if (Screen.hasControlDown() && key == GLFW.GLFW_KEY_A) {
            selectionStart = 0;
            selectionEnd = lines.size() - 1;
        } else if (Screen.hasControlDown() && key == GLFW.GLFW_KEY_C) {
            copyText();
        } else if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_PAGE_DOWN) {
            scroll.scrollBy(lineHeight * (key == GLFW.GLFW_KEY_DOWN ? 1 : 12));
        } else if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_PAGE_UP) {
            scroll.scrollBy(-lineHeight * (key == GLFW.GLFW_KEY_UP ? 1 : 12));
        } else if (key == GLFW.GLFW_KEY_HOME) {
            scroll.scrollToFraction(0.0);
        } else if (key == GLFW.GLFW_KEY_END) {
            scroll.scrollToFraction(1.0);
        }
        return true;
    }

    /**
     * Copies the whole content when nothing is selected or the selection spans every line, keeping
     * the text's own line breaks; a partial selection joins wrapped lines with newlines, which
     * adds breaks wherever wrapping split a line.
     */
    private void copyText() {
        if (markdown != null) {
            String selected = markdown.selectedText();
            Minecraft.getInstance().keyboardHandler.setClipboard(
                    markdown.allSelected() || selected.isEmpty() ? content : selected);
            return;
        }
        if (selectionStart < 0 || lines.isEmpty()) {
            Minecraft.getInstance().keyboardHandler.setClipboard(content);
            return;
        }
        // The selection is put in ascending order and clamped to the current line list.
        int first = Math.max(0, Math.min(selectionStart, selectionEnd));
        int last = Math.min(lines.size() - 1, Math.max(selectionStart, selectionEnd));
        String selected = first == 0 && last == lines.size() - 1 ? content
                : String.join("\n", lines.subList(first, last + 1));
        Minecraft.getInstance().keyboardHandler.setClipboard(selected);
    }

    private boolean selected(int idx) {
        return selectionStart >= 0
                && idx >= Math.min(selectionStart, selectionEnd)
                && idx <= Math.max(selectionStart, selectionEnd);
    }

    /**
     * Converts a screen y to a wrapped-line index: with body top 40, offset 24 and lineHeight 12,
     * y 100 gives (60 + 24) / 12 = 7. The result is clamped to the last line, and to 0 when there
     * are no lines.
     */
    private int lineAt(Rect body, double mouseY) {
        return Math.max(0, Math.min(lines.size() - 1, ((int) mouseY - body.y() + scroll.offset()) / lineHeight));
    }

    /**
     * With a painted appearance the body is mapped from the panel's content region; otherwise it
     * is inset 10 pixels at each side, 32 at the top and 36 at the bottom for the button row.
     */
    private Rect body(Rect bounds) {
        if (appearance != null) {
            return HelpModalFrame.region(bounds, frame(), appearance.content());
        }
        return new Rect(bounds.x() + 10, bounds.y() + 32, Math.max(1, bounds.width() - 20),
                Math.max(1, bounds.height() - 68));
    }

    private Rect copy(Rect bounds) {
        if (appearance != null) {
            return HelpModalFrame.region(bounds, frame(), appearance.copy());
        }
        // The default copy button is 84 by 20, ending 10 pixels in from the right and 8 above the
        // bottom, which leaves 8 pixels between its top and the body.
        return new Rect(bounds.right() - 94, bounds.bottom() - 28, 84, 20);
    }

    /**
     * The action button sits left of copy. In the painted layout it has copy's size with a 3-pixel
     * gap and is clamped at the panel's left edge; by default it is 120 wide and ends 8 pixels
     * before the copy button.
     */
    private Rect action(Rect bounds) {
        if (appearance != null) {
            HelpModalAppearance.Region copy = appearance.copy();
            return HelpModalFrame.region(bounds, frame(), new HelpModalAppearance.Region(
                    Math.max(0, copy.x() - copy.width() - 3), copy.y(), copy.width(), copy.height()));
        }
        Rect copy = copy(bounds);
        return new Rect(copy.x() - 128, copy.y(), 120, copy.height());
    }

    private Rect bounds(int width, int height) {
        return HelpModalFrame.bounds(width, height,
                680, frame());
    }

    /**
     * Returns null when no painted appearance is set, and that null is what the HelpModalFrame
     * calls receive.
     */
    private HelpModalAppearance frame() {
        return appearance == null ? null : appearance.frame();
    }

    /** Painted frame, copy-button sprite, and the content and copy regions inside its panel. */
    public record TextureAppearance(
            HelpModalAppearance frame,
            GuiTextureRegion copyButton,
            HelpModalAppearance.Region content,
            HelpModalAppearance.Region copy) {

        /**
         * The content and copy regions must end within the painted panel's width and height, or
         * construction throws.
         */
        public TextureAppearance {
            Objects.requireNonNull(frame);
            Objects.requireNonNull(copyButton);
            for (HelpModalAppearance.Region region : List.of(content, copy)) {
                if (region.x() + region.width() > frame.panel().width()
                        || region.y() + region.height() > frame.panel().height()) {
                    throw new IllegalArgumentException(
                            "Text modal regions must fit inside their painted panel");
                }
            }
        }
    }
}
