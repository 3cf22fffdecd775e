// Stand-in for Simulated client: tracks whether a hold interaction is in progress, written from this project's calls; not the real API.
package dev.simulated_team.simulated.util.hold_interaction;

public final class HoldInteractionManager {
    private static boolean active;

    private HoldInteractionManager() {
    }

    public static boolean isActive() {
        return active;
    }

    public static void start() {
        active = true;
    }

    public static void stop() {
        active = false;
    }
}
