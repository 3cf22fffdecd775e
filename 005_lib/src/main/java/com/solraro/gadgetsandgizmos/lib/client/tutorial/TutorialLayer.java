/*
 * The presentation layer a tutorial sandbox screen draws over its copy of a screen. The sandbox
 * hands every input event to the layer first: a layer method that returns true takes the event,
 * and accepts/acceptsKeys decide whether untaken pointer and key events may reach the sandboxed
 * screen. closed tells the layer once why the sandbox ended.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import net.minecraft.client.gui.GuiGraphics;

/** A layer drawn over a tutorial sandbox that sees its input first. */
public interface TutorialLayer {
    /** Why a sandbox ended: its original screen came back, another screen replaced it, or a step failed. */
    enum Reason {
        RESTORED, REPLACED, FAILED
    }

    /** Called when the layer is put on a sandbox (also when a sandbox swaps layers). */
    void attached(TutorialSandboxScreen screen);

    void render(GuiGraphics graphics, int mouseX, int mouseY, float delta);

    /** Whether a pointer event at the point may reach the sandboxed screen. */
    boolean accepts(double mouseX, double mouseY);

    /** Whether key and character events may reach the sandboxed screen. */
    boolean acceptsKeys();

    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    default boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        return false;
    }

    default boolean keyPressed(int key, int scan, int modifiers) {
        return false;
    }

    default boolean keyReleased(int key, int scan, int modifiers) {
        return false;
    }

    default boolean charTyped(char ch, int modifiers) {
        return false;
    }

    default void tick() {
    }

    /** The window size changed. */
    default void resized() {
    }

    /** The sandbox ended; called at most once per sandbox. */
    void closed(Reason reason);
}
