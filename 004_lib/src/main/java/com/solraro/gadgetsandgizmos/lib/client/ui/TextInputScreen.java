/*
 * Base class for full screens that edit one string and then return to a parent screen. A subclass
 * creates an EditBox and hands it to initializeInput; when the widget is rebuilt, the text already
 * typed carries over. Enter and numpad Enter confirm, which restores the parent before passing the
 * text to the callback.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class TextInputScreen extends Screen {
    private final Screen parent;
    private final String initialText;
    private final Consumer<String> onConfirm;
    private final int maximumLength;
    private EditBox input;

    protected TextInputScreen(Screen parent, Component title, String initialText,
                              Consumer<String> onConfirm, int maximumLength) {
        super(title);
        this.parent = parent;
        // Null initial text is treated as empty.
        this.initialText = initialText == null ? "" : initialText;
        this.onConfirm = onConfirm;
        // A zero or negative limit becomes 1.
        this.maximumLength = Math.max(1, maximumLength);
    }

    public Screen parent() {
        return parent;
    }

    protected final void initializeInput(EditBox field) {
        // The first call uses the initial text. Later calls, such as after the screen rebuilds its
        // widgets, keep whatever was typed into the previous box.
        String value = input == null ? initialText : input.getValue();
        input = field;
        input.setMaxLength(maximumLength);
        input.setValue(value);
        addRenderableWidget(input);
        setInitialFocus(input);
    }

    /**
     * Unlike the modal, there is no blank check: empty text is passed on. The parent screen is set
     * before the callback runs.
     */
    protected final void confirm() {
        onClose();
        if (onConfirm != null) onConfirm.accept(input == null ? "" : input.getValue());
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) {
            confirm();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // minecraft is null until the screen is initialised, so closing it earlier changes
        // nothing.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Pauses when there is no parent; otherwise it follows the parent's setting.
        return parent == null || parent.isPauseScreen();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
