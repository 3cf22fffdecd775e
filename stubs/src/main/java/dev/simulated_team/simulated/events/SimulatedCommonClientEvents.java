// Stand-in for Simulated client: its input hooks, written from this project's calls; not the real API.
package dev.simulated_team.simulated.events;

public final class SimulatedCommonClientEvents {
    private SimulatedCommonClientEvents() {
    }

    /** What an input hook decided. */
    public record Result(boolean cancelled) {
    }

    /** Offers the input to every click interaction; cancelled when one takes it. */
    public static Result onBeforeMouseInput(dev.simulated_team.simulated.util.click_interactions.InteractCallback.Input input, int modifiers, int action) {
        for (var handler : dev.simulated_team.simulated.index.SimClickInteractions.CLICK_INTERACTION_ENTRIES) {
            if (handler.onInput(input, modifiers, action)) {
                return new Result(true);
            }
        }
        return new Result(false);
    }

    public static Result onMouseScroll(double horizontal, double vertical) {
        return new Result(false);
    }

    public static void onAfterKeyPress(int key, int scanCode, int action, int modifiers) {
    }

    public static void onAfterMouseInput(int button, int action, int modifiers) {
    }
}
