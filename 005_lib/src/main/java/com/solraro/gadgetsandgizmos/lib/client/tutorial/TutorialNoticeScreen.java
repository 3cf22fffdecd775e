/*
 * Shows a modal notice bubble over a parent screen with a single continue button. init fits the
 * bubble to the screen and body text and places the real button widget at scaled bounds, while
 * render draws the parent, a dim layer and the bubble at the same scale. Escape does not close the
 * notice; only onClose does, which calls acknowledge at most once and then returns to the parent.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.solraro.gadgetsandgizmos.lib.client.ui.GuiRenderLayer;
import com.solraro.gadgetsandgizmos.lib.client.ui.MarkdownText;
import com.solraro.gadgetsandgizmos.lib.tutorial.GuidedTutorial;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialNoticeLayout;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TutorialNoticeScreen extends Screen {
    private final Screen parent;
    private final String body;
    private final String button;
    private final Runnable acknowledge;
    private TutorialOverlay.BubbleLayout layout;
    /**
     * Layout coordinates are unscaled: the widget bounds are multiplied by this factor and mouse
     * positions are divided by it.
     */
    private float scale;
    private Button continueButton;
    private boolean closing;

    public TutorialNoticeScreen(Screen parent, String title, String body, String button,
                                Runnable acknowledge) {
        super(Component.literal(title));
        // A blank title or button label is rejected, because the bubble and button draw them
        // as-is.
        if (title.isBlank() || button.isBlank()) {
            throw new IllegalArgumentException("A notice needs a title and button");
        }
        this.parent = parent;
        this.body = body;
        this.button = button;
        this.acknowledge = Objects.requireNonNull(acknowledge);
    }

    @Override
    protected void init() {
        TutorialNoticeLayout fitted = TutorialNoticeLayout.fit(
            width, height, font.width(title),
            wrapWidth -> MarkdownText.layout(font, body, wrapWidth).size());
        int bw = fitted.width();
        // The body is wrapped 20 pixels narrower than the bubble, so each line fits inside the
        // bubble's 9-pixel side insets.
        List<MarkdownText.Line> formatted = MarkdownText.layout(font, body, bw - 20);
        int count = fitted.lines();
        int bh = fitted.height();
        scale = fitted.scale();
        int x = fitted.x();
        int y = fitted.y();
        var outer = new TutorialRegion(x, y, bw, bh);
        layout = new TutorialOverlay.BubbleLayout(outer,
            new TutorialRegion(x + 9, y + 7, bw - 18, font.lineHeight),
            new TutorialRegion(x + 9, y + 26, bw - 18, count * 10),
            formatted.stream().map(MarkdownText.Line::plainText).toList(),
            count, y + 30 + count * 10, outer.bottom() - 22,
            Math.max(80, font.width(button) + 20), formatted);
        // Centres the button; for example, a 200-wide bubble with an 80-wide button starts it 60
        // pixels in.
        int buttonX = outer.x() + (bw - layout.buttonWidth()) / 2;
        // Bounds are scaled and rounded, with width and height kept at least 1; at scale 0.5,
        // buttonX 140 becomes 70.
        continueButton = addRenderableWidget(Button.builder(
            Component.literal(button), pressed -> onClose())
            .bounds(Math.round(buttonX * scale), Math.round(layout.buttonY() * scale),
                Math.max(1, Math.round(layout.buttonWidth() * scale)), Math.max(1, Math.round(16 * scale)))
            .build());
        // The continue button is the only widget added, so it is the first child and gets initial
        // focus.
        setInitialFocus((GuiEventListener) children().getFirst());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        try (var ignored = GuiRenderLayer.pushFlattened(graphics, 0)) {
            // The parent is given a pointer far off screen, so none of its elements draw as
            // hovered beneath the notice.
            parent.render(graphics, -10000, -10000, delta);
        }
        try (var ignored = GuiRenderLayer.push(graphics, 3000F)) {
            graphics.fill(0, 0, width, height, 0xBB0D1215);
            var style = TutorialOverlay.Style.of((GuidedTutorial.Overlay) null);
            graphics.pose().scale(scale, scale, 1);
            TutorialOverlay.drawBubble(graphics, font, layout, style, title.getString(), "", 1.0, 0,
                "", false, true, true);
            int x = layout.bubble().x() + (layout.bubble().width() - layout.buttonWidth()) / 2;
            // The button is highlighted when it has focus or when the pointer, converted back to
            // unscaled coordinates, is inside its 16-pixel-high box.
            TutorialOverlay.button(graphics, font, button, x, layout.buttonY(), layout.buttonWidth(),
                true, continueButton.isFocused()
                    || new TutorialRegion(x, layout.buttonY(), layout.buttonWidth(), 16)
                        .contains(mouseX / scale, mouseY / scale), style);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public void onClose() {
        // The flag makes acknowledge run at most once, and only while this screen is shown. The
        // finally block returns to the parent even if acknowledge throws, unless acknowledge
        // already switched screens.
        if (closing || minecraft.screen != this) return;
        closing = true;
        TutorialPopups.complete(this);
        try {
            acknowledge.run();
        } finally {
            if (minecraft.screen == this) minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
