// Stand-in for Simulated client: a handler of clicks and keys on simulated blocks, written from this project's calls; not the real API.
package dev.simulated_team.simulated.util.click_interactions;

public interface InteractCallback {
    /** A pressed mouse button or key. */
    record Input(boolean mouse, int button, int key, int scanCode) {
        public static Input mouse(int button) {
            return new Input(true, button, -1, 0);
        }

        public static Input key(int key, int scanCode) {
            return new Input(false, -1, key, scanCode);
        }
    }

    /** Whether the handler takes the input. */
    default boolean onInput(Input input, int modifiers, int action) {
        return false;
    }
}
