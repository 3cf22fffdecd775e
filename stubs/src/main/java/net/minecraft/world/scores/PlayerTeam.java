// Stand-in for Minecraft: a scoreboard team, written from this project's calls; not the real API.
package net.minecraft.world.scores;

public class PlayerTeam {
    private final String name;

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
