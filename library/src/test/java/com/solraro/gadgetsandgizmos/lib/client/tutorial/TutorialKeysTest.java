/*
 * Checks how tutorial key steps match input. A key is written as its numeric code and a modifier
 * string lists names that must equal the held modifiers exactly. When a modifier key is released,
 * its own bit is removed from the chord. A Tracker counts only accepted presses made during the
 * current step. withModifiers temporarily replaces the modifier state that screens read, with
 * nesting supported.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The keys_pressed rules: exact modifiers, release chords, and presses counted per step. */
class TutorialKeysTest {
    @Test
    void matchesTheKeyWithExactlyTheNamedModifiers() {
        // "83" is GLFW_KEY_S written in decimal; keys are named by number.
        assertTrue(TutorialKeys.matches(GLFW.GLFW_KEY_S, TutorialKeys.CONTROL, "ctrl", "83"));
        // Modifier names match without regard to case or order, joined by " + ".
        assertTrue(TutorialKeys.matches(GLFW.GLFW_KEY_S, TutorialKeys.CONTROL | TutorialKeys.SHIFT, "Shift + Ctrl", "83"));
        // Lock bits are ignored; any other extra modifier fails.
        assertTrue(TutorialKeys.matches(GLFW.GLFW_KEY_S, TutorialKeys.CONTROL | GLFW.GLFW_MOD_CAPS_LOCK, "ctrl", "83"));
        assertFalse(TutorialKeys.matches(GLFW.GLFW_KEY_S, TutorialKeys.CONTROL | TutorialKeys.ALT, "ctrl", "83"));
        // An unknown modifier name never matches.
        assertFalse(TutorialKeys.matches(GLFW.GLFW_KEY_S, 0, "hyper", "83"));
        // The key must be given as its number, so "S" fails even with no modifiers.
        assertFalse(TutorialKeys.matches(GLFW.GLFW_KEY_S, 0, "", "S"));
        // Mouse buttons get key codes from mouseButtonCode, so they use the same number form.
        assertTrue(TutorialKeys.matches(TutorialKeys.mouseButtonCode(1), 0, "none", String.valueOf(TutorialKeys.mouseButtonCode(1))));
    }

    @Test
    void releasingAModifierKeyDropsItsOwnBit() {
        int both = TutorialKeys.SHIFT | TutorialKeys.CONTROL;
        // Releasing left shift removes the shift bit, since that key no longer holds shift, and
        // leaves control set.
        assertEquals(TutorialKeys.CONTROL, new TutorialKeys.Chord(GLFW.GLFW_KEY_LEFT_SHIFT, both).modifiers());
        // A non-modifier key keeps every bit.
        assertEquals(both, new TutorialKeys.Chord(GLFW.GLFW_KEY_A, both).modifiers());
    }

    @Test
    void countsOnlyAcceptedPressesOfTheStepAndNotKeysHeldOver() {
        TutorialKeys.Tracker tracker = new TutorialKeys.Tracker();
        // The false last argument marks the press as not accepted, so it is not counted.
        tracker.press(GLFW.GLFW_KEY_E, 0, false);
        assertFalse(tracker.matches("", "69"));
        tracker.press(GLFW.GLFW_KEY_E, 0, true);
        assertTrue(tracker.matches("", "69"));
        // Starting a new step forgets the presses counted so far.
        tracker.nextStep();
        assertFalse(tracker.matches("", "69"));
        // Still held from the earlier step: it must be released and pressed again.
        tracker.press(GLFW.GLFW_KEY_E, 0, true);
        assertFalse(tracker.matches("", "69"));
        tracker.release(GLFW.GLFW_KEY_E);
        tracker.press(GLFW.GLFW_KEY_E, 0, true);
        assertTrue(tracker.matches("", "69"));
    }

    @Test
    void aModifierKeyPressedAloneMatchesAStepWithNoModifiers() {
        TutorialKeys.Tracker tracker = new TutorialKeys.Tracker();
        // GLFW reports the shift key's own bit with its press.
        tracker.press(GLFW.GLFW_KEY_LEFT_SHIFT, TutorialKeys.SHIFT, true);
        assertTrue(tracker.matches("none", String.valueOf(GLFW.GLFW_KEY_LEFT_SHIFT)));
    }

    @Test
    void withModifiersOverridesWhatScreensReadAndRestoresIt() {
        // There is no override outside withModifiers.
        assertNull(TutorialKeys.modifierOverride());
        TutorialKeys.withModifiers(TutorialKeys.SHIFT, () -> {
            assertEquals(TutorialKeys.SHIFT, TutorialKeys.modifierOverride());
            assertEquals(TutorialKeys.SHIFT, TutorialKeys.currentModifiers());
            // A nested call replaces the override only while it runs; the outer value comes back
            // afterwards.
            TutorialKeys.withModifiers(0, () -> assertEquals(0, TutorialKeys.currentModifiers()));
            assertEquals(TutorialKeys.SHIFT, TutorialKeys.modifierOverride());
        });
        assertNull(TutorialKeys.modifierOverride());
        // With no override, the low bit, GLFW's shift bit, follows Screen.hasShiftDown.
        assertEquals(Screen.hasShiftDown() ? 1 : 0, TutorialKeys.currentModifiers() & 1);
    }
}
