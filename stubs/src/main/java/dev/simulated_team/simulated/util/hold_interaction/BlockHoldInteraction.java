// Stand-in for Simulated client: a click interaction held on a block, written from this project's calls; not the real API.
package dev.simulated_team.simulated.util.hold_interaction;

public class BlockHoldInteraction implements dev.simulated_team.simulated.util.click_interactions.InteractCallback {
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void start() {
        active = true;
    }

    public void release() {
        active = false;
    }
}
