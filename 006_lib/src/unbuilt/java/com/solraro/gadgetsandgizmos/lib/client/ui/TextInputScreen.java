package com.solraro.gadgetsandgizmos.lib.client.ui;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A small one-field dialog.
 *
 * <p>The screen is pause-aware when its parent is pause-aware, and restores the parent after confirmation. The
 * returned value is passed to the callback unvalidated.</p>
 */
public abstract class TextInputScreen extends Screen {

    private final Screen parent;
    private final String initialText;
    private final int maximumLength;
    private final Consumer<String> onConfirm;
    private EditBox input;

    protected TextInputScreen(Screen parent, Component title, String initialText, Consumer<String> onConfirm,
            int maximumLength) {
        super(title);
        this.parent = parent;
        this.initialText = initialText == null ? "" : initialText;
        this.onConfirm = onConfirm;
        // Values below 1 are raised to 1, so the field always accepts at least one character.
        this.maximumLength = Math.max(1, maximumLength);
    }

    /** Adds the edit field and restores any previous contents. */
    protected final void initializeInput(EditBox field) {
        // This runs again when the screen is rebuilt (for example on resize); reusing the old
        // field's value keeps typed text instead of resetting it.
        String currentText = input == null ? initialText : input.getValue();
        input = field;
        input.setMaxLength(maximumLength);
        input.setValue(currentText);
        addRenderableWidget(input);
        setInitialFocus(input);
    }

    /** Closes first, then passes the exact field contents to the callback. */
    protected final void confirm() {
        // The parent is restored before the callback, so a callback that opens another screen
        // isn't immediately replaced by the parent.
        onClose();
        if (onConfirm != null) onConfirm.accept(input == null ? "" : input.getValue());
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter confirms here and is never forwarded to the edit box.
        if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) {
            confirm();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // With no parent the dialog pauses; otherwise it follows the parent.
        return parent == null || parent.isPauseScreen();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Intentionally draws no background.
    }
}
