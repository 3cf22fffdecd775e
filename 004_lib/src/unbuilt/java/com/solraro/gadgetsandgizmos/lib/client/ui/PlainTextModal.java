/*
 * A scrollable text viewer inside a help-modal frame. It shows plain wrapped lines, or a
 * MarkdownView once withMarkdown is called. In plain mode, render rewraps the content whenever the
 * body width changes. Selection is a range of line indices set by dragging or Ctrl+A, and the copy
 * button or Ctrl+C puts those lines, or the whole content, on the clipboard. The bounds, body,
 * copy and action rects are recomputed from the screen size on every call, either from fixed
 * offsets or from TextureAppearance regions, and callers pass a close Runnable to the click and
 * key handlers.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.client.render.GuiTextureRegion;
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

/** Selectable text with a clipboard button, shown in a help modal frame. */
public final class PlainTextModal {
    private final Component title;
    private final String content;
    private final Component copyLabel;
    private final ListScrollState scroll = new ListScrollState();
    private List<String> lines = List.of();
    /**
     * -1 forces a wrap on the first render. withAppearance resets it because the body rect may
     * change size.
     */
    private int layoutWidth = -1;
    private int lineHeight = 12;
    /**
     * -1 means nothing is selected. Start is the anchor and end follows the drag, so the two may
     * come in either order.
     */
    private int selectionStart = -1;
    private int selectionEnd = -1;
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

    public PlainTextModal withAppearance(TextureAppearance appearance) {
        this.appearance = Objects.requireNonNull(appearance);
        layoutWidth = -1;
        return this;
    }

    public PlainTextModal withAction(Component label, Runnable action) {
        this.actionLabel = Objects.requireNonNull(label);
        this.action = Objects.requireNonNull(action);
        return this;
    }

    /**
     * Closes any earlier view before replacing it; once set, markdown is never cleared. Every link
     * target resolves to a fixed local URI, and every asset request returns a failed future.
     */
    public PlainTextModal withMarkdown() {
        if (markdown != null) {
            markdown.close();
        }
        markdown = new MarkdownView(
                target -> URI.create("local:/disabled"),
                uri -> CompletableFuture.failedFuture(
                        new IllegalArgumentException("External assets are disabled in a text modal")));
        markdown.selectable();
        markdown.document(MarkdownDocument.parse(content));
        return this;
    }

    public void render(GuiGraphics graphics, Font font, int width, int height, int mouseX, int mouseY,
            HelpModalStyle style) {
        HelpModalFrame.Rect bounds = bounds(width, height);
        HelpModalFrame.Rect body = body(bounds);
        // Wrapping happens only in plain mode when the width changes, at the body width less 12
        // and at least 1. The selection is cleared because old line indices no longer match the
        // new lines.
        if (markdown == null && layoutWidth != body.width()) {
            layoutWidth = body.width();
            lineHeight = font.lineHeight + 3;
            lines = font.getSplitter()
                    .splitLines(content, Math.max(1, body.width() - 12), Style.EMPTY)
                    .stream()
                    .map(FormattedText::getString)
                    .toList();
            selectionStart = -1;
            selectionEnd = -1;
        }
        // In markdown mode lines stays empty, so this plain scroll state is configured with zero
        // content height.
        scroll.configure(lines.size() * lineHeight, 1, body.height());
        HelpModalFrame.render(graphics, font, width, height, bounds, title, style, mouseX, mouseY, frame());
        if (markdown != null) {
            markdown.render(graphics, font, body, style, mouseX, mouseY);
        } else {
            // The clip stops 7 pixels short of the right edge; mouseClicked treats that strip as
            // the scrollbar.
            try (GuiPoseScissor clip = GuiPoseScissor.push(graphics,
                    body.x(), body.y(), body.right() - 7, body.bottom())) {
                // Only the visible lines are drawn. For example, lineHeight 12, offset 30 and body
                // height 100 give first 2 and last min(size, 2 + 8 + 2 = 12); the extra 2 covers
                // partly shown lines.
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
        HelpModalFrame.Rect copy = copy(bounds);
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
            HelpModalFrame.Rect control = action(bounds);
            if (appearance == null) {
                graphics.fill(control.x(), control.y(), control.right(), control.bottom(),
                        control.contains(mouseX, mouseY) ? style.border() : style.panel());
                HelpModalFrame.text(graphics, font, actionLabel, control, style.text(), true);
            } else {
                // The action button reuses the copy button's texture.
                HelpModalFrame.texture(graphics, appearance.copyButton(), control);
                if (control.contains(mouseX, mouseY)) {
                    graphics.fill(control.x(), control.y(), control.right(), control.bottom(), 0x33FFFFFF);
                }
                HelpModalFrame.text(graphics, font, actionLabel, control, frame().footerColor(), true);
            }
        }
    }

    /**
     * Checks run in order: close, action, copy, then the body. Every click is reported as handled,
     * and non-left buttons do nothing.
     */
    public boolean mouseClicked(int width, int height, double mouseX, double mouseY, int button, Runnable close) {
        HelpModalFrame.Rect bounds = bounds(width, height);
        if (button != 0) {
            return true;
        }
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
        HelpModalFrame.Rect body = body(bounds);
        if (markdown != null) {
            // Links clicked in the markdown view are ignored by the empty callback.
            markdown.click(body, mouseX, mouseY, url -> { });
            return true;
        }
        if (body.contains(mouseX, mouseY)) {
            // A press in the right 7-pixel strip jumps the scroll to that height and starts a
            // scrollbar drag; anywhere else it starts a line selection.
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
        HelpModalFrame.Rect body = body(bounds(width, height));
        if (markdown != null) {
            markdown.drag(body, mouseY);
            return true;
        }
        if (draggingScroll) {
            scroll.scrollToFraction((mouseY - body.y()) / Math.max(1, body.height()));
        }
        if (dragging) {
            // Dragging above or below the body scrolls one line per drag event, so a selection can
            // grow past the visible area.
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
            // Each wheel notch moves three lines, and a positive amount scrolls up.
            scroll.scrollBy((int) Math.round(-amount * lineHeight * 3.0));
        }
        return true;
    }

    public boolean keyPressed(int key, Runnable close) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            close.run();
            return true;
        }
        if (markdown != null) {
            if (Screen.hasControlDown() && key == GLFW.GLFW_KEY_A) {
                markdown.selectAll();
            } else if (Screen.hasControlDown() && key == GLFW.GLFW_KEY_C) {
                copyText();
            } else if (key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) {
                markdown.end(key == GLFW.GLFW_KEY_END);
            } else if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) {
                markdown.scroll(key == GLFW.GLFW_KEY_UP ? 1.0 : -1.0, false);
            } else if (key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN) {
                markdown.scroll(key == GLFW.GLFW_KEY_PAGE_UP ? 8.0 : -8.0, false);
            }
            return true;
        }
        if (Screen.hasControlDown() && key == GLFW.GLFW_KEY_A) {
            selectionStart = 0;
            // With no lines this gives start 0 and end -1; copyText then copies the full content
            // because lines is empty.
            selectionEnd = lines.size() - 1;
        } else if (Screen.hasControlDown() && key == GLFW.GLFW_KEY_C) {
            copyText();
        } else if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_PAGE_UP) {
            scroll.scrollBy(-lineHeight * (key == GLFW.GLFW_KEY_UP ? 1 : 12));
        } else if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_PAGE_DOWN) {
            scroll.scrollBy(lineHeight * (key == GLFW.GLFW_KEY_DOWN ? 1 : 12));
        } else if (key == GLFW.GLFW_KEY_HOME) {
            scroll.scrollToFraction(0.0);
        } else if (key == GLFW.GLFW_KEY_END) {
            scroll.scrollToFraction(1.0);
        }
        return true;
    }

    private void copyText() {
        if (markdown != null) {
            String selected = markdown.selectedText();
            // The full content is copied when everything, or nothing, is selected in the markdown
            // view.
            Minecraft.getInstance().keyboardHandler.setClipboard(markdown.allSelected() || selected.isEmpty() ? content : selected);
            return;
        }
        if (selectionStart < 0 || lines.isEmpty()) {
            Minecraft.getInstance().keyboardHandler.setClipboard(content);
            return;
        }
        int first = Math.max(0, Math.min(selectionStart, selectionEnd));
        int last = Math.min(lines.size() - 1, Math.max(selectionStart, selectionEnd));
        // A selection that covers every line copies the content as it was given, wrap points
        // included. A partial selection joins the wrapped lines with newlines, so a soft wrap
        // inside it becomes a line break.
        String selected = first == 0 && last == lines.size() - 1 ? content : String.join("\n", lines.subList(first, last + 1));
        Minecraft.getInstance().keyboardHandler.setClipboard(selected);
    }

    private boolean selected(int idx) {
        return selectionStart >= 0 && idx >= Math.min(selectionStart, selectionEnd)
                && idx <= Math.max(selectionStart, selectionEnd);
    }

    private int lineAt(HelpModalFrame.Rect body, double mouseY) {
        // The result is clamped to a valid index. With no lines, the upper bound of -1 is raised
        // to 0.
        return Math.max(0, Math.min(lines.size() - 1, ((int) mouseY - body.y() + scroll.offset()) / lineHeight));
    }

    private HelpModalFrame.Rect body(HelpModalFrame.Rect bounds) {
        if (appearance != null) {
            return HelpModalFrame.region(bounds, frame(), appearance.content());
        }
        // Default layout: 10-pixel sides, 32 above the body, and 36 below it, which leaves room
        // for the buttons.
        return new HelpModalFrame.Rect(bounds.x() + 10, bounds.y() + 32, Math.max(1, bounds.width() - 20), Math.max(1, bounds.height() - 68));
    }

    private HelpModalFrame.Rect copy(HelpModalFrame.Rect bounds) {
        if (appearance != null) {
            return HelpModalFrame.region(bounds, frame(), appearance.copy());
        }
        return new HelpModalFrame.Rect(bounds.right() - 94, bounds.bottom() - 28, 84, 20);
    }

    /**
     * The action button sits left of copy, 3 pixels apart with a painted frame, or 8 apart by
     * default, since 128 - 120 = 8.
     */
    private HelpModalFrame.Rect action(HelpModalFrame.Rect bounds) {
        if (appearance != null) {
            HelpModalAppearance.Region copy = appearance.copy();
            return HelpModalFrame.region(bounds, frame(), new HelpModalAppearance.Region(
                    Math.max(0, copy.x() - copy.width() - 3), copy.y(), copy.width(), copy.height()));
        }
        HelpModalFrame.Rect copy = copy(bounds);
        return new HelpModalFrame.Rect(copy.x() - 128, copy.y(), 120, copy.height());
    }

    private HelpModalFrame.Rect bounds(int width, int height) {
        return HelpModalFrame.bounds(width, height, 680, frame());
    }

    /**
     * Returns null when there is no painted appearance; the HelpModalFrame calls then receive
     * null.
     */
    private HelpModalAppearance frame() {
        return appearance == null ? null : appearance.frame();
    }

    /** Painted frame with regions for the content and the copy button. */
    public record TextureAppearance(
            HelpModalAppearance frame,
            GuiTextureRegion copyButton,
            HelpModalAppearance.Region content,
            HelpModalAppearance.Region copy) {
        /**
         * Regions are checked only against the panel's right and bottom edges; negative origins
         * are not rejected here.
         */
        public TextureAppearance {
            Objects.requireNonNull(frame);
            Objects.requireNonNull(copyButton);
            for (HelpModalAppearance.Region region : List.of(content, copy)) {
                if (region.x() + region.width() > frame.panel().width()
                        || region.y() + region.height() > frame.panel().height()) {
                    throw new IllegalArgumentException("Text modal regions must fit inside their painted panel");
                }
            }
        }
    }
}
