// Stand-in for Simulated: the registered click interactions, written from this project's calls; not the real API.
package dev.simulated_team.simulated.index;

public final class SimClickInteractions {
    public static final java.util.List<dev.simulated_team.simulated.util.click_interactions.InteractCallback> CLICK_INTERACTION_ENTRIES =
            new java.util.ArrayList<>();

    private SimClickInteractions() {
    }
}
