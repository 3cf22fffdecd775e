/*
 * Draws a tablet app that mirrors a remote display frame, and turns tablet input into text
 * commands sent through the context's actions. Every callback maps the 320x180 design canvas onto
 * the live surface with the same stretch. Mouse positions are divided back into canvas units, so
 * hit tests use the constant rectangles directly. Per-screen State holds which popup is open
 * (output picker or a server-sent choice list), their scroll offsets, the last prompt token
 * handled, and whether keys and scrolls go to a terminal-format frame. Popups take clicks and
 * scrolls before the frame does.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import com.solraro.gadgetsandgizmos.lib.client.render.GuiPoseScissor;
import com.solraro.gadgetsandgizmos.lib.client.ui.DisplayFramePreview;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.glfw.GLFW;

public final class PortableDisplayRenderer implements TabletAppClientRenderer {
    /**
     * Design-space canvas; HEADER, VIEW and POPUP below are in these units and are scaled to the
     * real surface by bounds().
     */
    private static final TabletLayout CANVAS = new TabletLayout(320, 180);
    private static final TabletLayout.Rect HEADER = new TabletLayout.Rect(8, 24, 304, 13);
    private static final TabletLayout.Rect VIEW = new TabletLayout.Rect(8, 41, 304, 122);
    private static final TabletLayout.Rect POPUP = new TabletLayout.Rect(48, 39, 264, 124);
    private static final int ROW_HEIGHT = 13;
    /**
     * Null when no atlas was given, in which case render draws a flat fill instead of painted
     * artwork.
     */
    private final PaintedCardArtwork artwork;

    public PortableDisplayRenderer() {
        this(null);
    }

    public PortableDisplayRenderer(ResourceLocation atlas) {
        artwork = atlas == null ? null : new PaintedCardArtwork(atlas);
    }

    /**
     * Mutable per-screen state; selecting and choices are the two popups, offset and choiceOffset
     * are the first visible row of each, prompt is the token of the last prompt acted on.
     */
    public static final class State implements TabletAppClientState {
        private boolean selecting;
        private boolean terminalFocused;
        private int offset;
        private String prompt = "";
        private CompoundTag choices;
        private int choiceOffset;
        private long lastPoll;
    }

    @Override public boolean ownsTabletSurface() { return true; }
    @Override public TabletAppClientState createScreenState() { return new State(); }

    @Override
    public void render(TabletAppClientContext ctx, TabletAppClientState raw) {
        var state = (State) raw;
        var bounds = bounds(ctx);
        GuiGraphics graphics = ctx.graphics();
        long now = Util.getMillis();
        // Asks for a fresh snapshot at most every 250 ms, since this method runs every frame.
        if (now - state.lastPoll >= 250L) {
            state.lastPoll = now;
            ctx.actions().send("refresh", "");
        }

        CompoundTag prompt = ctx.data().getCompound("DisplayPrompt");
        // The token check makes each server prompt open only once, even though the same tag stays
        // in the data across many frames.
        if (!prompt.isEmpty() && !prompt.getString("Token").equals(state.prompt)) {
            state.prompt = prompt.getString("Token");
            if (prompt.contains("Options")) {
                // A prompt with Options becomes the choice popup; a copy is kept so later data
                // updates cannot change the open list.
                state.choices = prompt.copy();
                state.choiceOffset = 0;
            } else {
                // Otherwise an editor capped at 256 characters opens, and its result is sent as a
                // text input at the prompt's X and Y.
                ctx.ui().editText(prompt.getString("Label"), prompt.getString("Value"), 256, text ->
                    ctx.actions().send("display_input", "text|" + prompt.getDouble("X") + "|"
                        + prompt.getDouble("Y") + "|0|" + text));
            }
        }

        graphics.pose().pushPose();
        try {
            graphics.pose().translate(bounds.left(), bounds.top(), 0.0F);
            graphics.pose().scale((float) bounds.scaleX(), (float) bounds.scaleY(), 1.0F);
            if (artwork == null) {
                graphics.fill(6, 24, 314, 165, 0xFF101318);
            } else {
                artwork.background(graphics);
                artwork.button(graphics, HEADER.left(), HEADER.top(), 39, HEADER.height());
                artwork.button(graphics, 49, HEADER.top(), 263, HEADER.height(), 0xE2B65A);
            }
            graphics.drawString(ctx.font(), Component.translatable("gadgetsngizmos.text.portable_display_back"), 11, 26, 0xFFFFFFFF, false);
            ListTag outputs = ctx.data().getList("DisplayOutputs", Tag.TAG_COMPOUND);
            String selected = ctx.data().getString("SelectedOutput");
            String label = "Select ACC Display output";
            // The last output whose Id equals SelectedOutput supplies the label; if none matches,
            // the default text stays.
            for (Tag tag : outputs) {
                CompoundTag row = (CompoundTag) tag;
                if (row.getString("Id").equals(selected)) label = row.getString("Name");
            }
            graphics.drawString(ctx.font(), ctx.font().plainSubstrByWidth(label + " v", 255), 53, 26, 0xFFFFD581, false);

            // Clips the frame preview to VIEW so content cannot draw over the header or outside
            // the panel.
            try (var clip = GuiPoseScissor.push(graphics, VIEW.left(), VIEW.top(), VIEW.left() + VIEW.width(), VIEW.top() + VIEW.height())) {
                DisplayFramePreview.draw(graphics, ctx.font(), ctx.data().getCompound("DisplayFrame"),
                    VIEW.left(), VIEW.top(), VIEW.width(), VIEW.height());
            }

            if (state.choices != null) {
                // Lifts the popup above the preview in depth; translations on this pose stack, so
                // a second popup drawn later sits higher still.
                graphics.pose().translate(0.0F, 0.0F, 240.0F);
                graphics.fill(POPUP.left(), POPUP.top(), POPUP.left() + POPUP.width(), POPUP.top() + POPUP.height(), 0xFF252B35);
                ListTag options = state.choices.getList("Options", Tag.TAG_COMPOUND);
                // Shows at most nine rows from choiceOffset, each ROW_HEIGHT apart starting at y
                // 43, which is the same layout mouseClicked inverts.
                for (int idx = state.choiceOffset; idx < Math.min(options.size(), state.choiceOffset + 9); idx++) {
                    graphics.drawString(ctx.font(), ctx.font().plainSubstrByWidth(options.getCompound(idx).getString("Label"), 260),
                        52, 43 + (idx - state.choiceOffset) * ROW_HEIGHT, 0xFFFFFFFF, false);
                }
            }

            if (state.selecting) {
                graphics.pose().translate(0.0F, 0.0F, 250.0F);
                graphics.fill(POPUP.left(), POPUP.top(), POPUP.left() + POPUP.width(), POPUP.top() + POPUP.height(), 0xFF252B35);
                for (int idx = state.offset; idx < Math.min(outputs.size(), state.offset + 9); idx++) {
                    CompoundTag row = outputs.getCompound(idx);
                    graphics.drawString(ctx.font(), ctx.font().plainSubstrByWidth(row.getString("Name"), 260), 52,
                        43 + (idx - state.offset) * ROW_HEIGHT, row.getString("Id").equals(selected) ? 0xFFFFD581 : 0xFFFFFFFF, false);
                }
                if (outputs.isEmpty()) graphics.drawString(ctx.font(), "No ACC Display outputs", 52, 43, 0xFFAAAAAA, false);
            }
        } finally {
            graphics.pose().popPose();
        }
    }

    @Override public boolean mouseClicked(TabletAppClientContext ctx, TabletAppClientState raw, double mouseX, double mouseY, int button) {
        var state = (State) raw;
        var bounds = bounds(ctx);
        // Turns screen coordinates into canvas units by undoing the translate and scale that
        // render applies.
        double x = (mouseX - bounds.left()) / bounds.scaleX();
        double y = (mouseY - bounds.top()) / bounds.scaleY();
        if (HEADER.contains(x, y)) {
            // The header's left part, before x 48, acts as a back button that resets all popup and
            // focus state; the rest toggles the output picker.
            if (x < 48.0) {
                state.selecting = false;
                state.choices = null;
                state.terminalFocused = false;
                ctx.actions().send("display_close", "");
            } else state.selecting = !state.selecting;
            return true;
        }
        if (state.choices != null && !state.selecting) {
            // Row index inverts the render layout; for example y 60 gives floor(17 / 13) = 1, the
            // second visible row.
            int row = (int) Math.floor((y - 43.0) / ROW_HEIGHT);
            int idx = state.choiceOffset + row;
            ListTag options = state.choices.getList("Options", Tag.TAG_COMPOUND);
            if (POPUP.contains(x, y) && row >= 0 && row < 9 && idx >= 0 && idx < options.size()) {
                ctx.actions().send("display_input", "text|" + state.choices.getDouble("X") + "|"
                    + state.choices.getDouble("Y") + "|0|" + options.getCompound(idx).getString("Key"));
            }
            // Any click while the choice list is open closes it, whether or not an option was hit.
            state.choices = null;
            return true;
        }
        if (state.selecting) {
            int row = (int) Math.floor((y - 43.0) / ROW_HEIGHT);
            int idx = state.offset + row;
            ListTag rows = ctx.data().getList("DisplayOutputs", Tag.TAG_COMPOUND);
            if (POPUP.contains(x, y) && row >= 0 && row < 9 && idx >= 0 && idx < rows.size()) {
                ctx.actions().send("select_display", rows.getCompound(idx).getString("Id"));
            }
            state.selecting = false;
            return true;
        }

        // With a projected UI a right click is sent as button 0; all other buttons pass through
        // unchanged.
        boolean handled = pointer(ctx, x, y, "click", button == 1 && ctx.ui().projected() ? 0 : button);
        // Keys, releases and scrolls go to the display only after a click that landed on a frame
        // whose external content format is terminal.
        state.terminalFocused = handled && "terminal".equals(ctx.data().getCompound("DisplayFrame")
            .getCompound("Content").getCompound("External").getString("Format"));
        return handled;
    }

    @Override public boolean mouseDragged(TabletAppClientContext ctx, TabletAppClientState raw, double x, double y, int button, double dx, double dy) {
        var bounds = bounds(ctx);
        return pointer(ctx, (x - bounds.left()) / bounds.scaleX(), (y - bounds.top()) / bounds.scaleY(), "drag", button);
    }

    @Override public boolean mouseScrolled(TabletAppClientContext ctx, TabletAppClientState raw, double x, double y, double dx, double dy) {
        var state = (State) raw;
        if (state.choices != null && !state.selecting) {
            // Offsets are kept within 0 to size minus 9 so a full page stays visible; with 12
            // options the offset ranges 0 to 3, and scrolling up lowers it.
            state.choiceOffset = Math.clamp(state.choiceOffset - (int) Math.signum(dy), 0,
                Math.max(0, state.choices.getList("Options", Tag.TAG_COMPOUND).size() - 9));
            return true;
        }
        if (state.selecting) {
            state.offset = Math.clamp(state.offset - (int) Math.signum(dy), 0,
                Math.max(0, ctx.data().getList("DisplayOutputs", Tag.TAG_COMPOUND).size() - 9));
            return true;
        }
        if (state.terminalFocused) {
            var bounds = bounds(ctx);
            // Scroll steps go out as the button field with the sign flipped, so one wheel notch up
            // sends -1.
            return pointer(ctx, (x - bounds.left()) / bounds.scaleX(), (y - bounds.top()) / bounds.scaleY(), "scroll", -(int) Math.signum(dy));
        }
        return false;
    }

    @Override public boolean mouseReleased(TabletAppClientContext ctx, TabletAppClientState raw, double x, double y, int button) {
        if (!((State) raw).terminalFocused) return false;
        // The release carries a fixed centre point rather than the pointer position.
        ctx.actions().send("display_input", "release|0.5|0.5|" + button);
        return true;
    }

    @Override public boolean keyPressed(TabletAppClientContext ctx, TabletAppClientState raw, int key, int scan, int modifiers) {
        var state = (State) raw;
        // Key 256 clears terminal focus and returns false so the key still reaches the screen's
        // own handling.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            state.terminalFocused = false;
            return false;
        }
        if (!state.terminalFocused || key < 0 || key > 512) return false;
        ctx.actions().send("display_input", "key|0.5|0.5|" + key);
        return true;
    }

    @Override public boolean keyReleased(TabletAppClientContext ctx, TabletAppClientState raw, int key, int scan, int modifiers) {
        if (!((State) raw).terminalFocused || key < 0 || key > 512) return false;
        ctx.actions().send("display_input", "key_up|0.5|0.5|" + key);
        return true;
    }

    @Override public boolean chatTyped(TabletAppClientContext ctx, TabletAppClientState raw, char ch, int modifiers) {
        // Only characters from space through 255 are forwarded, as their numeric code.
        if (!((State) raw).terminalFocused || ch < ' ' || ch > 255) return false;
        ctx.actions().send("display_input", "char|0.5|0.5|" + (int) ch);
        return true;
    }

    /**
     * Shared by click, drag and scroll: sends action|x|y|button with x and y as fractions of the
     * frame, or returns false when the point misses it.
     */
    private static boolean pointer(TabletAppClientContext ctx, double x, double y, String action, int button) {
        CompoundTag frame = ctx.data().getCompound("DisplayFrame");
        if (!VIEW.contains(x, y)) return false;
        double[] point = DisplayFramePreview.point(frame, VIEW.width(), VIEW.height(), x - VIEW.left(), y - VIEW.top());
        // Points the preview maps outside the frame area, or cannot map at all, are not sent, so
        // coordinates stay in [0, 1).
        if (point == null || point[0] < 0.0 || point[0] >= 1.0 || point[1] < 0.0 || point[1] >= 1.0) return false;
        ctx.actions().send("display_input", action + "|" + point[0] + "|" + point[1] + "|" + button);
        return true;
    }

    /**
     * Render and all input handlers call this so drawing and hit testing always use the same
     * scaling.
     */
    private static TabletLayout.Bounds bounds(TabletAppClientContext ctx) {
        return CANVAS.stretch(ctx.surface().left(), ctx.surface().top(), ctx.surface().width(), ctx.surface().height());
    }
}
